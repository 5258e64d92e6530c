package com.melleza.firestore;

/**
 * Told when a queue of file uploads has ended.
 */
public interface UploadCallback {
    /**
     * success is false after the first unreadable entry or failed upload. count is the number of
     * uploads done before that.
     */
    void onUploadFinished(boolean success, int count);
}
