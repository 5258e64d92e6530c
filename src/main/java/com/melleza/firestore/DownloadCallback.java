/*
 * Result callbacks for StorageFileTransfer downloads, one per download method.
 */
package com.melleza.firestore;

import android.widget.ImageView;

public interface DownloadCallback {
    void onDownloadFinished(boolean success);
    void onImageReady(ImageView imageView, String imagePath, boolean success);
}
