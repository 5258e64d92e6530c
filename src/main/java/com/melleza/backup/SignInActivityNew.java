/*
 * Shows a help page on choosing the backup location and making a backup. The page is built as an
 * HTML string from localized text, with "MedRecords" in bold and two centred video links, and is
 * loaded into the layout's WebView. Its connect override starts BackupManager with "doIndex" set
 * to "updateOldPath" through BackupManager.launch and then closes this screen.
 */
package com.melleza.backup;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.melleza.R;

public class SignInActivityNew extends BaseBackupActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast below requires the view with id cmTxtId in this layout to be a WebView.
        setContentView(R.layout.cmera_deal);

        WebView textView = (WebView) findViewById(R.id.cmTxtId);

        // Segments 1 to 9 alternate with a bold literal "MedRecords", so the folder name stays the
        // same whatever language the string resources are in.
        StringBuilder html = new StringBuilder();
        // ==== choose location step ====

        html.append("<div style='color:#336699;font-size:15pt;font-weight:bold'>");
        html.append(getString(R.string.bakLocHelpTitle));
        html.append("</div><br><div>");
        html.append(getString(R.string.bakLocHelpSeg1));
        html.append(" <strong>\"MedRecords\"</strong> ");
        html.append(getString(R.string.bakLocHelpSeg2));
        html.append("</div><ul>");
        html.append("<li>");
        html.append(getString(R.string.bakLocHelpSeg3));
        html.append("<strong>\"MedRecords\"</strong> ");
        html.append(getString(R.string.bakLocHelpSeg4));
        html.append("</li><li>");
        html.append(getString(R.string.bakLocHelpSeg5));
        html.append(" <strong>\"MedRecords\"</strong> ");
        html.append(getString(R.string.bakLocHelpSeg6));
        html.append("</li><li>");
        html.append(getString(R.string.bakLocHelpSeg7));
        html.append("<strong> \"MedRecords\" </strong>");
        html.append(getString(R.string.bakLocHelpSeg8));
        html.append("</li></ul>");
        html.append("<div>");
        html.append(getString(R.string.bakLocHelpSeg9));
        html.append("</div>");
        html.append("</div>");
        
        html.append("<p align='center'><a href='https://youtu.be/9p_edr_nhC0'>");
        html.append(getString(R.string.bakLocHelpSeg10));
        html.append("</a><p><BR>");
        // ==== choose location step ====

        // ========= Backup ========
        html.append("<div style='color:#336699;font-size:15pt;font-weight:bold'>");
        // The same backupData string serves as both the section title and the link text.
        html.append(getString(R.string.backupData));
        html.append("</div>");

        html.append("<p align='center'><a href='https://youtu.be/h25ha37HEgk'>");
        html.append(getString(R.string.backupData));
        html.append("</a><p>");
        // ========= Backup ========
        textView.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
    }

    @Override
    public void connect() {
        // The intent is built on the base context, and finish runs after launch, so the user does
        // not return to this help page.
        Intent intent = new Intent(getBaseContext(), BackupManager.class);
        intent.putExtra("doIndex", "updateOldPath");
        BackupManager.launch(getBaseContext(), intent);
        finish();
    }
}
