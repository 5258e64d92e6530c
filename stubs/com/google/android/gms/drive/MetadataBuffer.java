// Stand-in for com.google.android.gms.drive.MetadataBuffer (legacy Google Drive Android API, not
// served here). As in the library, get() with an index outside the buffer throws
// IllegalStateException.
package com.google.android.gms.drive;

import java.util.List;

public class MetadataBuffer {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        if (index < 0 || index >= items.size()) {
            throw new IllegalStateException("No item " + index + " in a buffer of " + items.size());
        }
        return items.get(index);
    }

    /**
     * Frees nothing here, unlike the library.
     */
    public void release() {
    }
}
