/*
 * Immutable pairing of an integer code with message text.
 */
package billing;

public final class CodedMessage {

    private final int code;
    private final String message;

    public CodedMessage(int c, String m) {
        this.code = c;
        this.message = m;
    }
}
