/*
 * Shows at most one promotional dialog per call, chosen from counters that
 * PatientRepository.getPromptState keeps, and writes the user's answer back. checkAndShowPrompt
 * reads the state, which also advances the counters, and hands the helper to showPromptDialog. Its
 * button handlers later call setPromptValue. Accepting stores -1 so that prompt is no longer
 * offered, and declining stores 0 so its counter starts over. Accepting also opens the store
 * listing, the TellFriend screen or the subscription list.
 */
package app.patient;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melleza.activities.CommonActivitiesList;
import com.melleza.activities.TellFriend;

import app.data.DatabaseHelper;
import app.data2.DrawableIds;
import app.data2.StringIds2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract with only static members, so it is used without any instance.
 */
public abstract class RatingPrompt {


    /**
     * Shared dialog builder for rate/share/subscribe prompts.
     * Uses repository to write cross-session prompt flags and opens the appropriate destination.
     */
    public static void showPromptDialog(final Context context, final PatientRepository repository, final DatabaseHelper db, final String key, int titleId, int messageId, int iconId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setIcon(iconId);
        builder.setPositiveButton(StringIds2.promptAccept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stored -1 makes getPromptState report "false" for this key on every later call.
                repository.setPromptValue(db, -1, key);

                if (key.equals("rate")) {
                    openPlayStore(context);
                } else if (key.equals("tellFriend")) {
                    openTellFriend(context);
                } else {
                    // Any key other than rate and tellFriend, which in practice is primSub, opens
                    // CommonActivitiesList.
                    Intent intent = new Intent(context, CommonActivitiesList.class);
                    context.startActivity(intent);
                }
            }
        });

        builder.setNegativeButton(StringIds2.promptDecline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Resetting to 0 means the counter must climb back to its threshold through
                // further getPromptState calls; for rate that is 33 more increments before it is
                // due again.
                repository.setPromptValue(db, 0, key);
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Reads cross-session prompt counters and conditionally shows one of the promotional dialogs.
     */
    // Orders checks: rate -> tellFriend -> primSub. The dialog buttons write back prompt counters through repository.
    public static void checkAndShowPrompt(final Context context) throws JSONException {
        DatabaseHelper dbHelper2 = new DatabaseHelper(context);
        final PatientRepository repository = new PatientRepository();
        // Reading the state also increments counters that are below their thresholds, so each call
        // moves prompts closer to being due.
        JSONObject jsonprompt = repository.getPromptState(dbHelper2);

        String rate = jsonprompt.getString("rate");
        String tellFriend = jsonprompt.getString("tellFriend");
        String primSub = jsonprompt.getString("primSub");

        // When no prompt is due, no dialog is built.
        if (rate.equals("false") && tellFriend.equals("false") && primSub.equals("false"))
            return;
        System.out.println("primSub = " + primSub);

        if (rate.equals("true")) {
            // only ask for a rating while no trial start date is recorded
            String startDate = repository.getStartDate(dbHelper2);
            // Returning here also skips tellFriend and primSub for this call, even if they are
            // due.
            if (!startDate.isEmpty())
                return;
            showPromptDialog(context, repository, dbHelper2, "rate",
                    StringIds2.rateTitle, StringIds2.rateMessage,
                    DrawableIds.rateIcon);
        } else if (tellFriend.equals("true")) {
            showPromptDialog(context, repository, dbHelper2, "tellFriend",
                    StringIds2.tellFriendTitle, StringIds2.tellFriendMessage,
                    DrawableIds.tellFriendIcon);
        } else if (primSub.equals("true")) {
            showPromptDialog(context, repository, dbHelper2, "primSub",
                    StringIds2.subscribeTitle, StringIds2.subscribeMessage,
                    DrawableIds.subscribeIcon);
        }
    }


    // Launches Play Store using market:// URI and falls back to a web URL if the market app is unavailable.
    public static void openPlayStore(Context context) {
        final String appPackageName = context.getPackageName();
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen off the back stack, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it as a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // This fallback startActivity is not wrapped, so an ActivityNotFoundException from it
            // reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Opens the TellFriend activity; called from the accept button for the tellFriend key.
     */
    public static void openTellFriend(Context context) {
        Intent intent = new Intent(context, TellFriend.class);
        context.startActivity(intent);
    }

}
