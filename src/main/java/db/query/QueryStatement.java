/*
 * Holds a query's SQL and its arguments, bound by 1-based index into typed arrays, and replays
 * them onto another Binder in bind. Instances are pooled in a static TreeMap keyed by capacity.
 * acquire takes the smallest pooled statement that fits or makes a new one, and release puts it
 * back and trims the pool. Access to the pool is serialised by locking statementPool. An acquired
 * statement is out of the pool until release, so only its caller holds it.
 */
package db.query;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import sqlite.Binder;
import sqlite.Query;

public class QueryStatement implements Query, Binder {

  // Maximum number of statements to keep in the pool.
  private static final int MAX_POOL_SIZE = 15;
  /**
   * Type tags for each index; 0, the array default, marks an unbound index, which bind skips.
   */
  private static final int NULL_INDEX = 1;
  private static final int LONG_INDEX = 2;
  private static final int DOUBLE_INDEX = 3;
  private static final int STRING_INDEX = 4;
  private static final int BLOB_INDEX = 5;

  // A pool to reuse statements, keyed by capacity.
  static final TreeMap<Integer, QueryStatement> statementPool = new TreeMap<>();

  private volatile String sql;

  /**
   * The maximum number of arguments associated with the query.
   */
  final int capacity;

  /** Long arguments, by parameter index. */
  final long[] longArgs;

  /** Double arguments, by parameter index. */
  final double[] doubleArgs;

  /** String arguments, by parameter index. */
  final String[] stringArgs;

  /** Blob arguments, by parameter index. */
  final byte[][] blobArgs;

  /** Binding type of each parameter. */
  private final int[] bindingTypes;

  /** The number of arguments associated with this query. */
  int argCount;

    private QueryStatement(int capacity) {
        this.capacity = capacity;
        // Plus 1, because the first query parameter has index 1.
        bindingTypes = new int[capacity + 1];
        longArgs = new long[capacity + 1];
        doubleArgs = new double[capacity + 1];
        stringArgs = new String[capacity + 1];
        blobArgs = new byte[capacity + 1][];
    }

    private static void trimPool() {
        if (statementPool.size() > MAX_POOL_SIZE) {
            // Above 15 entries the pool is cut back to 10: with 16 pooled, 6 are removed.
            int selected = statementPool.size() - (MAX_POOL_SIZE - 5);
            // Drops the entries with the most parameters.
            Iterator<Integer> keyIterator = statementPool.descendingKeySet().iterator();
            while (selected-- > 0) {
                keyIterator.next();
                keyIterator.remove();
            }
        }
    }

    public static QueryStatement acquire(String query, int paramCount) {
        synchronized (statementPool) {
            // ceilingEntry finds the smallest capacity of at least paramCount: with capacities 4
            // and 10 pooled, a request for 6 gets the 10. The statement leaves the pool, but its
            // arrays keep tags and values from earlier use, so every index up to paramCount must
            // be bound again.
            Map.Entry<Integer, QueryStatement> entry = statementPool.ceilingEntry(paramCount);
            if (entry != null) {
                statementPool.remove(entry.getKey());
                QueryStatement sq = entry.getValue();
                sq.init(query, paramCount);
                return sq;
            }
        }

        // Built outside the lock and sized exactly to paramCount.
        QueryStatement sq = new QueryStatement(paramCount);
        sq.init(query, paramCount);
        return sq;
    }

    @Override
  public void bindString(int index, String value) {
        // The index must lie in 1..capacity, or the array write throws.
        bindingTypes[index] = STRING_INDEX;
        stringArgs[index] = value;
    }

  public void release() {
        synchronized (statementPool) {
            // The pool is keyed by capacity, so releasing a second statement with the same
            // capacity replaces the one already pooled.
            statementPool.put(capacity, this);
            QueryStatement.trimPool();
        }
    }

  @Override
  public void bindNull(int index) {
        bindingTypes[index] = NULL_INDEX;
    }

  @Override
  public void bindDouble(int index, double value) {
        bindingTypes[index] = DOUBLE_INDEX;
        doubleArgs[index] = value;
    }

    @Override
    public void bind(Binder program) {
        // Only indexes 1..argCount are replayed, which may be fewer than capacity for a reused
        // statement.
        for (int index = 1; index <= argCount; index++) {
            switch (bindingTypes[index]) {
                case NULL_INDEX:
                    program.bindNull(index);
                    break;
                case LONG_INDEX:
                    program.bindLong(index, longArgs[index]);
                    break;
                case DOUBLE_INDEX:
                    program.bindDouble(index, doubleArgs[index]);
                    break;
                case STRING_INDEX:
                    program.bindString(index, stringArgs[index]);
                    break;
                case BLOB_INDEX:
                    program.bindBlob(index, blobArgs[index]);
                    break;
            }
        }
    }

  @Override
  public void bindLong(int index, long value) {
        bindingTypes[index] = LONG_INDEX;
      longArgs[index] = value;
    }

  @Override
  public void close() {
      // No opened resources
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        bindingTypes[index] = BLOB_INDEX;
        blobArgs[index] = value;
    }

    void init(String query, int argCount) {
        this.sql = query;
        this.argCount = argCount;
    }

    @Override
    public String getSql() {
        return sql;
    }

}
