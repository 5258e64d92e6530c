/*
 * Launches outside apps for reaching a doctor: turn-by-turn navigation to an address, the phone
 * dialer, and an email composer. showContactPopup inflates a three-button popup, places it
 * relative to an anchor view using the icon heights, and wires each button to an intent, with the
 * navigation button delegating to navigateTo. Each click shades its button light gray, fires its
 * intent and then dismisses the popup. The class keeps no state, so every value comes in through
 * parameters.
 */
package app.doctor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.data.AppUtils;

import app.data2.DrawableIds;
import app.data2.ViewIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.StyleIds2;

/**
 * Shared utilities for doctor contact actions.
 */
public abstract class ContactActions {

    /**
     * Builds a navigation URI with the raw address appended as the query, limits the intent to the
     * maps package, and starts it only when some activity resolves it. Any exception while parsing
     * or launching shows the navigation-failed toast instead.
     */
    public static void navigateTo(Context context, String address) {
        AppUtils appUtils = new AppUtils();
        // This check only warns: it does not return, so the launch below is still attempted while
        // offline.
        if (!appUtils.isNetworkConnected(context))
            Toast.makeText(context, context.getString(StringIds2.no_internet), Toast.LENGTH_LONG).show();
        try {
            //Create a Uri from an intent string. Use the result to create an Intent.
            String UriString = "google.navigation:q=" + address;
            System.out.println("UriString:" + UriString);
            Uri gmmIntentUri = Uri.parse(UriString);
            //Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW

            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Make the Intent explicit by setting the Google Maps package

            mapIntent.setPackage("com.google.android.apps.maps");
            // A null result means no installed activity handles the package-limited intent;
            // skipping startActivity then avoids ActivityNotFoundException, and the user gets no
            // message.
            if (mapIntent.resolveActivity(context.getPackageManager()) != null)
                context.startActivity(mapIntent); //Attempt to start an activity that can handle the Intent

        } catch (Exception e) {
            Toast.makeText(context, context.getString(StringIds2.navigation_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The popup parameter is replaced by a new window here, so the caller's reference is not
     * updated and the click listeners work on the new window. A navigateDirection of "down"
     * selects a fixed vertical offset and any other value keeps the computed one; a null value
     * throws at equals.
     */
    public static void showContactPopup(Context context, View anchor, PopupWindow popup, String phone, String email, String address, String navigateDirection) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with a null parent applies no parent layout params, so the window size comes
        // only from the WRAP_CONTENT values given below.
        View popupView = inflater.inflate(LayoutIds.contact_popup, null);

        popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout navigation_button = (LinearLayout) popupView.findViewById(ViewIds.navigation_button);
        LinearLayout call_button = (LinearLayout) popupView.findViewById(ViewIds.call_button);
        LinearLayout email_button = (LinearLayout) popupView.findViewById(ViewIds.email_button);

        // Reach the TextViews (labels)
        TextView navigationLabel = (TextView) popupView.findViewById(ViewIds.navigation_label);
        TextView callLabel = (TextView) popupView.findViewById(ViewIds.call_label);
        TextView emailLabel = (TextView) popupView.findViewById(ViewIds.email_label);

        navigationLabel.setText(StringIds2.navigation);
        callLabel.setText(StringIds2.call);
        emailLabel.setText(StringIds2.email);

        View debug = popupView.findViewById(ViewIds.debug_text);

        ImageView imgV1 = (ImageView) popupView.findViewById(ViewIds.navigation_icon);
        ImageView imgV2 = (ImageView) popupView.findViewById(ViewIds.call_icon);
        ImageView imgV3 = (ImageView) popupView.findViewById(ViewIds.email_icon);

        imgV1.setImageResource(DrawableIds.ic_navigation);//navigation
        imgV2.setImageResource(android.R.drawable.sym_action_call);
        imgV3.setImageResource(DrawableIds.ic_email);//email

        int imgvHeight_3 = 0;
        // Read after setImageResource so it reflects the email icon just set; a drawable with no
        // intrinsic height reports -1.
        imgvHeight_3 = imgV3.getDrawable().getIntrinsicHeight();

        // A non-null background drawable is set so that outside touches, enabled on the next line,
        // can dismiss the popup on platform versions that need a background for this.
        popup.setBackgroundDrawable(new BitmapDrawable(context.getResources(), ""));
        popup.setOutsideTouchable(true);

        // Worked example: with all three icons 48 px high, yPosition = 48+50+48+50+48+50+100 = 394
        // and xPosition = 48+40+48 = 136. Because both offsets are negated in showAsDropDown, the
        // popup is moved 136 px left and 394 px up from the anchor's lower-left corner. xPosition
        // is built from icon heights, not widths.
        int yPosition = imgV1.getDrawable().getIntrinsicHeight() + 50 + imgV2.getDrawable().getIntrinsicHeight() + 50 + imgvHeight_3 + 50 + 100;
        int xPosition = imgV1.getDrawable().getIntrinsicHeight() + 40 + imgV2.getDrawable().getIntrinsicHeight();
        // With "down" the vertical shift is fixed at 160 px, whatever the icon sizes.
        if (navigateDirection.equals("down")) yPosition = 160;//up or down

        System.out.println("yOffset_2 = " + yPosition);
        popup.setAnimationStyle(StyleIds2.popup_animation);
        popup.showAsDropDown(anchor, -xPosition, -yPosition);

        final LinearLayout finalNavigationButton = navigation_button;
        // Anonymous classes can capture only effectively final locals, and popup is reassigned
        // above, so it needs a final copy.
        final PopupWindow finalPopup = popup;
        final String finalAddress = address;
        navigation_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalNavigationButton.setBackgroundColor(Color.LTGRAY);
                navigateTo(context, finalAddress);
                finalPopup.dismiss();
            }
        });
        final LinearLayout finalCallButton = call_button;
        final PopupWindow finalPopup1 = popup;
        call_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalCallButton.setBackgroundColor(Color.LTGRAY);
                // ACTION_DIAL opens the dialer with the number filled in but places no call;
                // fromParts puts the phone string in as the scheme-specific part.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                context.startActivity(intent);
                finalPopup1.dismiss();
            }
        });
        final LinearLayout finalEmailButton = email_button;
        final PopupWindow finalPopup2 = popup;
        email_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalEmailButton.setBackgroundColor(Color.LTGRAY);

                // One recipient; the CC array holds a single empty string.
                String emailsTo[] = {email};
                String[] ccEmailsArray = {""};

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setData(Uri.parse("mailto:")); // Send only to email apps

                //SEND TO ONLY THE EMAIL APP INSTALLED IN THE DEVICE
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, emailsTo);
                intent.putExtra(Intent.EXTRA_CC, ccEmailsArray);
                intent.putExtra(Intent.EXTRA_SUBJECT, "subject");
                intent.putExtra(Intent.EXTRA_TEXT, "Email message");
                try {
                    // The chooser makes the user pick an app each time; when none can handle the
                    // intent, the exception is caught and a toast shown, and the popup is
                    // dismissed in both cases.
                    context.startActivity(Intent.createChooser(intent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, "There is no email client installed.", Toast.LENGTH_SHORT).show();
                }
                finalPopup2.dismiss();
            }
        });
    }
}
