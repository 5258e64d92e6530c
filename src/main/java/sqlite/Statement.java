/*
 * A compiled statement that is bound and then run as an insert or an update/delete.
 */
package sqlite;

public interface Statement extends Binder {
    int executeUpdateDelete();

    long executeInsert();
}
