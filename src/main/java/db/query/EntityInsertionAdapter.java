package db.query;

import androidx.room.h_2;

import db.sqlite.SqlStatement;

/**
 * A SharedStatement that inserts entities into the database.
 */
public abstract class EntityInsertionAdapter extends SharedStatement {

    /**
     * Creates an InsertionAdapter.
     *
     * @param database The database to insert into.
     */
    public EntityInsertionAdapter(h_2 database) {
        super(database);
    }

    /**
     * Binds the entity to the SQLite statement.
     *
     * @param statement The SQLite statement.
     * @param entity The entity to be written to the database.
     */
    protected abstract void bind(SqlStatement statement, Object entity);

    /**
     * Inserts the entity into the database.
     */
    public final void insert(Object entity) {
        final SqlStatement stmt = acquire();
        try {
            bind(stmt, entity);
            stmt.executeInsert();
        } finally {
            release(stmt);
        }
    }
}
