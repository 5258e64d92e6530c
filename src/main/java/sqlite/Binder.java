/*
 * Takes positional values of five kinds (blob, double, long, null, string) and can be closed.
 */
package sqlite;

import java.io.Closeable;

public interface Binder extends Closeable {
    void bindBlob(int i, byte[] value);

    void bindDouble(int i, double value);

    void bindLong(int i, long value);

    void bindNull(int i);

    void bindString(int i, String value);
}
