package report;

/**
 * Text hooks of the chart screens; no caller sends them yet.
 */
public interface VisitsFragment {
    /**
     * Both hooks take the text as a plain String.
     */
    void onStringReceived(String text);

    void onTextSelected(String text);
}
