/*
 * Robolectric tests that start PdfHandler with allergy rows, passed as JSON in "patientData" with
 * type "allergy". Each test lets the main looper run, then reads the PDF from the app's external
 * "documents" folder with PdfBox. One record gives a one-page MdCreated1.pdf that is opened with
 * ACTION_VIEW. Thirteen records give a two-page MdReport.pdf. With "doIndex" set to "send", the
 * PDF and an attached image go out together in an ACTION_SEND_MULTIPLE intent.
 */
package com.melleza.pdfH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.data.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class PdfHandlerTest {

    private final Context app = RuntimeEnvironment.getApplication();


    /** Allergy rows of a stored patient, as the allergy list's PDF entry sends them. */
    private JSONArray allergies(int count) throws Exception {
        // Each call inserts the patient row '1.' again, so a test calls it only once. The allergy
        // rows point to that patient through f10 '1.', and their item ids run "0.", "1.", and so
        // on.
        new DatabaseHelper(app).getWritableDatabase().execSQL("insert into patients (item_id, item_type, f2, f3, f4, f12, f18, f19)"
                + " values ('1.', '5.', 'Jane Roe', '40', 'years', 'female', '7', '')");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < count; i++)
            rows.put(new JSONObject().put("item_id", i + ".").put("f2", "Penicillin" + i).put("f9", "15/01/2024").put("f10", "1."));
        return rows;
    }

    private PdfHandler open(Intent intent) {
        PdfHandler handler = Robolectric.buildActivity(PdfHandler.class, intent).setup().get();
        // Idling the main looper lets the work posted by the activity finish before the test looks
        // for files or started intents.
        shadowOf(Looper.getMainLooper()).idle();
        return handler;
    }

    /**
     * The page count is asserted before any text is extracted, so a PDF with the wrong number of
     * pages fails here, ahead of the content checks.
     */
    private static String text(File pdf, int pages) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(pages, document.getNumberOfPages());
            return new PDFTextStripper().getText(document);
        }
    }

    @Test
    public void printsOneRecordAsAPdfHoldingItsValues() throws Exception {
        PdfHandler handler = open(new Intent().putExtra("patientData", allergies(1).toString()).putExtra("type", "allergy"));

        Intent viewer = shadowOf(handler).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // One record fits on one page of MdCreated1.pdf, and that page carries both the patient
        // name from the patients row and the allergy name.
        String text = text(new File(app.getExternalFilesDir("documents"), "MdCreated1.pdf"), 1);
        assertTrue(text, text.contains("Jane Roe") && text.contains("Penicillin0"));
    }

    @Test
    public void mergesTheRecordsOfSeveralPagesIntoOnePdf() throws Exception {
        open(new Intent().putExtra("patientData", allergies(13).toString()).putExtra("type", "allergy"));

        // Thirteen records need two pages, merged into MdReport.pdf. Finding both Penicillin0 and
        // Penicillin12 shows that the first and the last record made it into the merged file.
        String text = text(new File(app.getExternalFilesDir("documents"), "MdReport.pdf"), 2);
        assertTrue(text, text.contains("Penicillin0") && text.contains("Penicillin12"));
    }

    @Test
    public void sendHandsThePdfAndTheRecordsFilesToTheShareSheet() throws Exception {
        // The image needs real bytes on disk so the share intent can list it next to the PDF.
        File photo = new File(app.getExternalFilesDir("MedRecords/media/images"), "rash.jpeg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        JSONArray rows = allergies(1);
        // imgUrl is stored as a JSON string, not a nested array: an array of objects whose key "0"
        // holds the file path.
        rows.getJSONObject(0).put("imgUrl", new JSONArray().put(new JSONObject().put("0", photo.getPath())).toString());
        PdfHandler handler = open(new Intent().putExtra("patientData", rows.toString()).putExtra("type", "allergy")
                .putExtra("doIndex", "send"));

        Intent share = shadowOf(handler).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two streams come in a fixed order: the generated PDF first, then the attached image.
        assertEquals(2, files.size());
        assertTrue(files.get(0).getPath().endsWith("MdCreated1.pdf"));
        assertTrue(files.get(1).getPath().endsWith("rash.jpeg"));
    }
}
