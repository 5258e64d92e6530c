package com.melleza.firestore;

/**
 * Told when a cloud write or delete of one document is done.
 */
public interface FileResultListener {
    /**
     * The position argument is handed back to the listener along with the result.
     */
    void onFileDone(String result, int position);
}
