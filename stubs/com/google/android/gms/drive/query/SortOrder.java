// Stand-in for com.google.android.gms.drive.query.SortOrder (legacy Google Drive Android API, not
// served here).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.Comparator;

public class SortOrder {
    final Comparator<Metadata> comparator;

    private SortOrder(Comparator<Metadata> comparator) {
        this.comparator = comparator;
    }

    public static class Builder {
        private Comparator<Metadata> comparator;

        public Builder addSortAscending(SortableField field) {
            return add(field.comparator);
        }

        public Builder addSortDescending(SortableField field) {
            return add(field.comparator.reversed());
        }

        private Builder add(Comparator<Metadata> next) {
            comparator = comparator == null ? next : comparator.thenComparing(next);
            return this;
        }

        public SortOrder build() {
            return new SortOrder(comparator);
        }
    }
}
