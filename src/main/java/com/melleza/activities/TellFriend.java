/*
 * Sends share intents. On creation it shares a plain-text link, choosing the vet clinic message
 * when the starting intent carries extras and the app message otherwise. The FileShareListener
 * callbacks share a file with a link as text. Each path fires ACTION_SEND and then finishes, so
 * the activity does not stay behind the target app.
 */
package com.melleza.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import report.FileShareListener;
import app.data2.LayoutIds;
import app.data2.StringIds;
import app.data.FileOpener;
import app.data.FileUriHelper;

import java.io.File;

public class TellFriend extends AppCompatActivity implements FileShareListener{

    @Override
    public void onFileShare(String path) {
        shareFileWithApp(path);
    }

    @Override
    public void onFileSend(String path) {
        shareFileWithApp(path);
    }

    /**
     * Both listener callbacks end here. The path becomes a content URI through FileUriHelper, and
     * the MIME type is derived from that URI instead of being fixed.
     */
    private void shareFileWithApp(String path) {

        String message;

        File file = new File(path);


        Uri pdfUri = FileUriHelper.getUri(getBaseContext(),file);

        message = "";


        String imageInText = "https://play.google.com/store/apps/details?id=com.melleza";

        message = message + imageInText;

        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
        intent.setType(FileOpener.getMimeType(getBaseContext(),pdfUri));

        startActivity(intent);
        finish();

    }

    /**
     * Shares three lines as text/plain: the send message followed by a colon, the app's full name,
     * then the link.
     */
    private void shareAppLink() {

    	String message = getString(StringIds.send_app_message) + ":\n";

    	message = message + getString(StringIds.app_full_name) + "\n";

        String imageInText = "https://goo.gl/gh41up";
        
        message = message + imageInText;

        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");

        startActivity(intent);
        finish();

    }

    private void shareVetClinicLink() {

        String message = getString(StringIds.send_app_message) + ":\n";

        String imageInText = "https://play.google.com/store/apps/details?id=com.vetclinic";

        message = message + imageInText;

        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");

        startActivity(intent);
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.tell_friend);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Request code 5 is passed along, but the activity finishes at once, so nothing is shared
        // on this launch.
        if (!FileUriHelper.hasStoragePermission(this)) {
            FileUriHelper.requestStoragePermission(this, 5);
            finish();
            return;
        }

        // Any extras bundle, whatever its keys, selects the vet clinic link.
        if (getIntent().getExtras() != null) {
            shareVetClinicLink();
        }
        else {
            shareAppLink();
        }
    }
}
