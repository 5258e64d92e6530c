// Stand-in for com.google.android.gms.drive.query.Filter (legacy Google Drive Android API, not
// served here): a condition on an item's metadata, made by Filters.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {
    boolean accepts(Metadata metadata);
}
