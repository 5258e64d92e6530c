package com.melleza.firestore;

import org.json.JSONArray;

/**
 * Receives the rows that a pull from the cloud store wrote locally.
 */
public interface JsonCallback {
    /**
     * The position argument is handed back to the callback with the rows.
     */
    void onJsonLoaded(JSONArray rows, int position);
}
