/*
 * Puts the default locale into the resources' configuration and applies it, so later resource
 * lookups through this context follow it.
 */
package locale;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Applies the device's current locale to the app's resources.
 */
public class LocaleWrapper {

    public static void apply(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(Locale.getDefault());
        // updateConfiguration also needs the display metrics, which are passed unchanged.
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }
}
