// Stand-in for com.google.android.gms.drive.query.SortableField (legacy Google Drive Android API,
// not served here): the fields a SortOrder can sort by.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.Comparator;

public class SortableField {
    public static final SortableField MODIFIED_DATE = new SortableField(Comparator.comparing(Metadata::getModifiedDate));
    public static final SortableField TITLE = new SortableField(Comparator.comparing(Metadata::getTitle));

    final Comparator<Metadata> comparator;

    private SortableField(Comparator<Metadata> comparator) {
        this.comparator = comparator;
    }
}
