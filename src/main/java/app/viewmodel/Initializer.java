/*
 * Pairs a Class with an l_2 value, checking both with k_2.e, for InitializerViewModelFactory to
 * match against requested classes.
 */
package app.viewmodel;

import ab.l_2;

import bb.k_2;

public final class Initializer {
    private final Class clazz;
    private final l_2 initializer;

    public Initializer(Class cls, l_2 initializer) {
        k_2.e(cls, "clazz");
        k_2.e(initializer, "initializer");
        this.clazz = cls;
        this.initializer = initializer;
    }

    public final Class getClazz() {
        return this.clazz;
    }

    public final l_2 getInitializer() {
        return this.initializer;
    }
}
