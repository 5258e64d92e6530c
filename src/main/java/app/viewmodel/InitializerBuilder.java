/*
 * Collects Initializer pairs one at a time, storing for each the Class returned by za.a_2.a, and
 * turns them into an InitializerViewModelFactory.
 */
package app.viewmodel;

import ab.l_2;

import androidx.lifecycle.c0_2;

import bb.k_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class InitializerBuilder {

    private final List initializers = new ArrayList();

    public final void addInitializer(fb.b_2 clazz, l_2 initializer) {
        k_2.e(clazz, "clazz");
        k_2.e(initializer, "initializer");
        initializers.add(new Initializer(za.a_2.a(clazz), initializer));
    }

    public final c0_2.b_2 build() {
        // The list is copied into an array, so initializers added after build do not reach a
        // factory already built.
        Initializer[] initializers = (Initializer[]) this.initializers.toArray(new Initializer[0]);
        return new InitializerViewModelFactory(
                (Initializer[]) Arrays.copyOf(initializers, initializers.length));
    }
}
