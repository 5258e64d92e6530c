package db.query;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * A SharedSQLiteStatement that inserts entities into the database.
 */
public abstract class EntityInsertionAdapter extends SharedSQLiteStatement {

    /**
     * Creates an InsertionAdapter.
     *
     * @param database The database to insert into.
     */
    public EntityInsertionAdapter(RoomDatabase database) {
        // Statements are acquired and released through SharedSQLiteStatement against this
        // database.
        super(database);
    }

    /**
     * Binds the entity to the SQLite statement.
     *
     * @param statement The SQLite statement.
     * @param entity The entity to be written to the database.
     */
    protected abstract void bind(SupportSQLiteStatement statement, Object entity);

    /**
     * Inserts the entity into the database.
     */
    public final void insert(Object entity) {
        // The statement is shared, so release runs in finally; a failed bind or insert still hands
        // it back.
        final SupportSQLiteStatement stmt = acquire();
        try {
            bind(stmt, entity);
            stmt.executeInsert();
        } finally {
            release(stmt);
        }
    }
}
