package syvedor;

import javax.inject.Provider;

/**
 * A {@link Provider} that memoizes the result of a delegate provider using
 * double-checked locking.
 */
public final class DoubleCheckProvider implements Provider {
    /**
     * Sentinel separate from null, so a delegate returning null is still cached.
     */
    private static final Object UNINITIALIZED = new Object();

    private volatile Provider delegate;
    private volatile Object instance = UNINITIALIZED;

    private DoubleCheckProvider(Provider delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns a {@link Provider} that caches the value from the given provider. If the
     * delegate is already a {@link DoubleCheckProvider}, it is returned as is.
     */
    public static Provider create(Provider delegate) {
        // Wrapping again would add locking but no caching, so an existing DoubleCheckProvider is
        // passed through.
        java.util.Objects.requireNonNull(delegate);
        if (delegate instanceof DoubleCheckProvider) {
            return delegate;
        }
        return new DoubleCheckProvider(delegate);
    }

    /**
     * Returns the new instance, failing if a different result was already stored.
     */
    public static Object resolve(Object currentInstance, Object newInstance) {
        // The stored value can differ only if delegate.get() re-entered this provider and stored a
        // result first.
        if (currentInstance != UNINITIALIZED && currentInstance != newInstance) {
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning " + "different results: " + currentInstance + " & " + newInstance + ". "
                            + "This is likely due to a circular dependency.");
        }

        return newInstance;
    }

    /**
     * Returns the cached value, asking the delegate for it on the first call.
     */
    @Override
    public Object get() {
        // The volatile read lets later calls return without locking once a value is set.
        Object result = instance;

        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == UNINITIALIZED) {
                        // Runs under the lock, so the delegate is called at most once unless it
                        // calls back into this provider.
                        result = delegate.get();
                        instance = resolve(instance, result);

                    // Null out the reference to the provider. We are never going to need it again, so we
                    // can make it eligible for GC.
                    delegate = null;
                }
            }
        }

        return result;
    }
}
