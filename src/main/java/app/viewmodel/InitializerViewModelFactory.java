/*
 * Creates objects for a requested class by searching the Initializer array handed over by
 * InitializerBuilder. The one-argument a delegates to d0_2.a. b compares each stored class with
 * the requested one and invokes each match with the creation extras. When no b0_2 results, b
 * throws IllegalArgumentException.
 */
package app.viewmodel;

import androidx.lifecycle.b0_2;
import androidx.lifecycle.c0_2;
import androidx.lifecycle.d0_2;

import bb.k_2;

public final class InitializerViewModelFactory implements c0_2.b_2 {
    private final Initializer[] initializers;

    public InitializerViewModelFactory(Initializer... initializers) {
        k_2.e(initializers, "initializers");
        this.initializers = initializers;
    }

    @Override
    public b0_2 a(Class cls) {
        return d0_2.a(this, cls);
    }

    @Override
    public b0_2 b(Class cls, CreationExtras creationExtras) {
        k_2.e(cls, "modelClass");
        k_2.e(creationExtras, "extras");
        Object objSet = null;
        // The last initializer registered for the class wins.
        for (Initializer initializer : this.initializers) {
            if (k_2.a(initializer.getClazz(), cls)) {
                objSet = initializer.getInitializer().invoke(creationExtras);
                // Every match is invoked, not only the last. A later match whose result is not a
                // b0_2 clears an earlier match's result.
                if (!(objSet instanceof b0_2)) {
                    objSet = null;
                }
            }
        }
        b0_2 b0Var = (b0_2) objSet;
        if (b0Var != null) {
            return b0Var;
        }
        throw new IllegalArgumentException("No initializer set for given class " + cls.getName());
    }
}
