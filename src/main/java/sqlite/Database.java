/*
 * Wraps a database connection: transaction control, SQL run with or without arguments, compiled
 * statements, and Cursor queries, one of which accepts a CancellationSignal. Query objects supply
 * both the SQL and their own argument binding.
 */
package sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;
import java.util.List;

public interface Database extends Closeable {
    void beginTransaction();

    Statement compileStatement(String sql);

    void endTransaction();

    void execSql(String sql);

    void execSqlWithArgs(String sql, Object[] bindArgs);

    List getAttachedDbs();

    String getPath();

    boolean inTransaction();

    boolean isOpen();

    Cursor query(Query query);

    Cursor rawQuery(String sql);

    Cursor rawQueryWithCancellation(Query query, CancellationSignal cancellationSignal);

    void setTransactionSuccessful();
}
