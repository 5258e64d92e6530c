package com.melleza.firestore;

import java.util.List;

/**
 * Receives the documents (as maps) that a cloud query found.
 */
public interface ListCallback {
    /**
     * position is the tag the caller passed to the fetch; EditPlace passes 0 for visits and 1 for
     * appointments.
     */
    void onListLoaded(List items, int position);
}
