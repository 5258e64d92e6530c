// Stand-in for com.google.android.gms.drive.query.Query (legacy Google Drive Android API, not
// served here): all its filters must accept an item; the result is sorted by its sort order.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public class Query {
    private final List<Filter> filters;
    private final SortOrder sortOrder;

    private Query(List<Filter> filters, SortOrder sortOrder) {
        this.filters = filters;
        this.sortOrder = sortOrder;
    }

    /** Stand-in helper: the items of {@code items} this query selects, in its order. */
    public List<Metadata> apply(List<Metadata> items) {
        List<Metadata> result = new ArrayList<>();
        for (Metadata item : items) {
            boolean accepted = true;
            for (Filter filter : filters) {
                accepted &= filter.accepts(item);
            }
            if (accepted) {
                result.add(item);
            }
        }
        if (sortOrder != null && sortOrder.comparator != null) {
            result.sort(sortOrder.comparator);
        }
        return result;
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<>();
        private SortOrder sortOrder;

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Query build() {
            return new Query(filters, sortOrder);
        }
    }
}
