package com.melleza.library;

import androidx.core.content.FileProvider;

import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;

/**
 * The application Robolectric uses in tests (it picks "Test" + the manifest's application). Each
 * test gets fresh folders, so FileProvider's static cache of the first test's roots is cleared; and
 * Robolectric starts no manifest provider, so Picasso's is set up here.
 */
public class TestGlobalState extends GlobalState implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
        try {
            // sCache is FileProvider's private static field. If it cannot be reached, the test
            // fails here rather than running against an earlier test's folders.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Runs before every test, so each test has Picasso's provider.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Override
    public void afterTest(Method method) {
    }
}
