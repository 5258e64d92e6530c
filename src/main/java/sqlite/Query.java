/*
 * Pairs SQL text with the code that binds its arguments to a Binder.
 */
package sqlite;

public interface Query {
    void bind(Binder binder);

    String getSql();
}
