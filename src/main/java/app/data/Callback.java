package app.data;

/**
 * One-method hook that a list or pager hands to a page: the page calls it when a row asks to be
 * edited, so the host can swap the edit form in.
 */
public interface Callback {
    /**
     * Takes no argument, so the caller must store the row to edit before calling it.
     */
    void onEdit();
}
