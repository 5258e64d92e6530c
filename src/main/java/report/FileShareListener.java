package report;

/** Receives a file path to share or to send. */
public interface FileShareListener {
    /**
     * Gets the path of a file to share.
     */
    void onFileShare(String path);

    /**
     * Gets the path of a file to send.
     */
    void onFileSend(String path);
}
