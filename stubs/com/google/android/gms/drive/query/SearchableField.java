// Stand-in for com.google.android.gms.drive.query.SearchableField (legacy Google Drive Android
// API, not served here): the fields a Filter can test.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.function.Function;

public class SearchableField<T> {
    public static final SearchableField<String> TITLE = new SearchableField<>(Metadata::getTitle);

    final Function<Metadata, T> reader;

    private SearchableField(Function<Metadata, T> reader) {
        this.reader = reader;
    }
}
