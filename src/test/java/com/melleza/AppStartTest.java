package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.data.DatabaseHelper;
import app.doctor.PersonRepository;

/**
 * The app's start, as the README's start command runs it: the launch intent that the manifest
 * names, then every screen that opens, printed as it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts the activity an intent names, prints what it shows and returns it. */
    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            text.append(" [dialog] ").append(shadow.getTitle());
            for (CharSequence item : shadow.getItems() == null ? new CharSequence[0] : shadow.getItems()) {
                text.append(" | ").append(item);
            }
        }
        System.out.println("== " + type.getSimpleName() + ":" + text);
        return activity;
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Follows the screens that the given one starts, until one starts nothing more. */
    public static Activity follow(Activity activity) throws ClassNotFoundException {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? activity : follow(open(next));
    }

    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        return follow(open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
    }

    @Test
    public void firstRunRegistersChoosesTheUserTypeAndLandsHome() throws Exception {
        assertEquals(MainActivitySp.class, launch().getClass());
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        assertFalse(db.getLoginInfo().isEmpty());

        Activity userType = launch();
        assertEquals(UserType.class, userType.getClass());
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        dialog.clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivitySp.class, follow(userType).getClass());
        assertEquals("doctor", new PersonRepository().getUnitName(db));

        assertEquals(MainActivitySp.class, launch().getClass());
    }
}
