package app.data;

/**
 * Back-key hook of a page: returns true when the page consumed the key (e.g. closed a popup).
 */
public interface BackHandler {
    /**
     * Returning false leaves the key to the caller.
     */
    boolean onBackPressed();
}
