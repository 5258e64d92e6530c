/*
 * An immutable Query that holds SQL text and an optional array of positional arguments. bind sends
 * the arguments to a Binder in order, and each Java type is mapped to one of the Binder's five
 * methods.
 */
package sqlite;

public final class SimpleQuery implements Query {
    private final Object[] args;
    private final String sql;

    public SimpleQuery(String sql) {
        this(sql, null);
    }

    public SimpleQuery(String sql, Object[] args) {
        this.sql = sql;
        this.args = args;
    }

    /**
     * Floats widen to double, and Integer, Short and Byte widen to long; Boolean becomes 1 or 0.
     * Any other type, such as a Character, throws IllegalArgumentException.
     */
    private static void bindArgument(Binder binder, int i, Object arg) {
        if (arg == null) {
            binder.bindNull(i);
        } else if (arg instanceof byte[]) {
            binder.bindBlob(i, (byte[]) arg);
        } else if (arg instanceof Float) {
            binder.bindDouble(i, ((Float) arg).floatValue());
        } else if (arg instanceof Double) {
            binder.bindDouble(i, ((Double) arg).doubleValue());
        } else if (arg instanceof Long) {
            binder.bindLong(i, ((Long) arg).longValue());
        } else if (arg instanceof Integer) {
            binder.bindLong(i, ((Integer) arg).intValue());
        } else if (arg instanceof Short) {
            binder.bindLong(i, ((Short) arg).shortValue());
        } else if (arg instanceof Byte) {
            binder.bindLong(i, ((Byte) arg).byteValue());
        } else if (arg instanceof String) {
            binder.bindString(i, (String) arg);
        } else if (arg instanceof Boolean) {
            binder.bindLong(i, ((Boolean) arg).booleanValue() ? 1 : 0);
        } else {
            throw new IllegalArgumentException("Cannot bind " + arg + " at index " + i + " Supported types: null, byte[], float, double, long, int, short, byte, string");
        }
    }

    // Binding indices are 1-based.
    public static void bindArguments(Binder binder, Object[] args) {
        // A null array binds nothing; args {"a", 5, null} become bindString(1, "a"), bindLong(2,
        // 5) and bindNull(3).
        if (args != null) {
            int i = 0;
            for (Object arg : args) {
                i++;
                bindArgument(binder, i, arg);
            }
        }
    }

    @Override
    public void bind(Binder binder) {
        bindArguments(binder, this.args);
    }

    @Override
    public String getSql() {
        return this.sql;
    }
}
