/*
 * Checks that the interstitial screen, started for a named feature, finishes by itself when its ad
 * fails to load.
 */
package com.melleza.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdActivityTest {

    @Test
    public void endsItselfWhenTheAdFailsToLoad() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterstitialAdActivity.class)
                .putExtra("feature", "export_to_excel");
        InterstitialAdActivity activity = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup().get();
        // The load outcome may arrive as posted work, so the main looper is drained before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
