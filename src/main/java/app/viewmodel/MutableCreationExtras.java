package app.viewmodel;

import bb.g_2;
import bb.k_2;

/**
 * Mutable set of key-value extras. It can be created empty or as a copy of given extras,
 * and pairs are added through {@link #put2(Key, Object)}.
 */
public final class MutableCreationExtras extends CreationExtras {
    /**
     * Create instance of {@link MutableCreationExtras} that does not have any values. Use
     * {@link #put2(Key, Object)} to add key/value pair.
     */

    public MutableCreationExtras() {
        // Mask bit 0 is set, so this starts from Empty.INSTANCE and the null argument never
        // reaches the copy constructor's check.
        this(null, 1, null);
    }

    public MutableCreationExtras(CreationExtras initialExtras) {
        k_2.e(initialExtras, "initialExtras");
        // Starts with every pair of the given extras; later put2 calls can replace them.
        a().putAll(initialExtras.a());
    }

    /**
     * Associates this key with this value. If this key had this value before, nothing changes.
     *
     * @param key a key
     * @param t   this key's value
     */
    public final void put2(Key key, Object t) {
        k_2.e(key, "key");
        // Map.put semantics: an existing value for the key is replaced.
        a().put(key, t);
    }

    // Uses empty extras when bit 0 of the mask is set.
    public MutableCreationExtras(CreationExtras creationExtras, int i, g_2 marker) {
        this((i & 1) != 0 ? Empty.INSTANCE : creationExtras);
    }
}
