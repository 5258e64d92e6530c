// Stand-in for com.google.android.gms.drive.query.Filters (legacy Google Drive Android API, not
// served here).
package com.google.android.gms.drive.query;

public class Filters {
    private Filters() {
    }

    public static <T> Filter eq(SearchableField<T> field, T value) {
        return metadata -> value.equals(field.reader.apply(metadata));
    }
}
