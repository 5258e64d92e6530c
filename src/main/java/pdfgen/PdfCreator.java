/*
 * Walks the HTML with one regular expression that yields either a tag or a run of text. Text
 * collects in a line buffer, and block tags flush it as wrapped lines. The pen position x and y,
 * the open content stream and the margins are fields shared by flush(), image() and room(). room()
 * opens the first page when it is first needed and a new page whenever the remaining height runs
 * out. create() records itself in current, lays out, saves, then posts the listener; close()
 * releases the document afterwards.
 */
package pdfgen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.data.AppUtils;

/**
 * Writes one HTML page of a report as a PDF with PDFBox, on the paper size chosen in the settings
 * (A4 for 0, Letter for 1): the text flows line by line (a table
 * row, a div, a list item or a break starts a new line, table cells are set apart), images given
 * as file paths are drawn at the size their style asks for, and the body's margins (in inches)
 * frame the page. The listener runs on the main thread once the file is written.
 */
public class PdfCreator {

    /**
     * Holds the last instance whose create() started.
     */
    public static PdfCreator current;

    /**
     * Font size and the step between baselines, both in PDF points.
     */
    private static final float FONT_SIZE = 11, LEADING = 15;
    /**
     * Group 1 is a closing slash, group 2 the tag name and group 3 its attributes; group 4 is a
     * run of text between tags and is set only when no tag matched.
     */
    private static final Pattern TOKEN = Pattern.compile("<(/?)(\\w+)([^>]*)>|([^<]+)");

    private PDDocument document;
    private Runnable onDone;
    private PDFont font;
    private PDRectangle size;
    private PDPageContentStream stream;
    /**
     * The margins default to 36 points, half an inch. y counts down from the top of the page.
     */
    private float x, y, left = 36, right = 36, top = 36, bottom = 36;
    private final StringBuilder line = new StringBuilder();

    public void create(Context context, String html, File out) {
        current = this;
        PDFBoxResourceLoader.init(context);
        // A stored count of 0 selects A4; any other value selects Letter.
        size = AppUtils.getStoredCount(context) == 0 ? PDRectangle.A4 : PDRectangle.LETTER;
        try {
            document = new PDDocument();
            File unicode = new File("/system/fonts/Roboto-Regular.ttf");
            // Helvetica is the fallback when the system font file is absent; characters the font
            // cannot encode are replaced in flush().
            font = unicode.exists() ? PDType0Font.load(document, unicode) : PDType1Font.HELVETICA;
            layout(html);
            document.save(out);
        } catch (IOException e) {
            Log.e("PdfCreator", "PDF not written", e);
            // On failure nothing is posted, so the listener does not run.
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (onDone != null) onDone.run();
        });
    }

    public void setOnDoneListener(Runnable listener) {
        onDone = listener;
    }

    /** Releases the document of the last page made. */
    public void close() {
        try {
            if (document != null) document.close();
        } catch (IOException e) {
            Log.e("PdfCreator", "close", e);
        }
        document = null;
    }

    private void layout(String html) throws IOException {
        Matcher m = TOKEN.matcher(html);
        while (m.find()) {
            if (m.group(4) != null) {
                // Entities are resolved by Html.fromHtml, and its newlines become spaces, so only
                // tags start new lines.
                line.append(Html.fromHtml(m.group(4), Html.FROM_HTML_MODE_LEGACY).toString().replace('\n', ' '));
                continue;
            }
            String tag = m.group(2).toLowerCase(), attrs = m.group(3);
            if (tag.equals("body")) {
                // Margins from the body's style apply only to pages opened after this tag, because
                // room() reads them when it starts a page.
                top = inches(attrs, "margin-top", top);
                left = inches(attrs, "margin-left", left);
                right = inches(attrs, "margin-right", right);
                bottom = inches(attrs, "margin-bottom", bottom);
            } else if (tag.matches("br|tr|div|li|hr|table|p|ul|ol")) {
                flush();
            } else if (tag.matches("td|th") && !m.group(1).isEmpty()) {
                line.append("    ");
            } else if (tag.equals("img")) {
                flush();
                image(attrs);
            }
        }
        flush();
        // Makes sure a page and stream exist even when the HTML drew nothing, so the close below
        // has a stream and the saved file has a page.
        room(0);
        stream.close();
        stream = null;
    }

    /** Writes the pending text, wrapped to the width of the page. */
    private void flush() throws IOException {
        // Non-breaking spaces become plain ones, so trim and the wrapping below treat them as
        // spaces.
        String text = line.toString().replace('\u00a0', ' ').trim();
        line.setLength(0);
        if (text.isEmpty()) return;
        StringBuilder safe = new StringBuilder();
        // Each character is tested on its own. One the font cannot encode becomes '?', so showText
        // does not fail on it.
        for (int i = 0; i < text.length(); i++) {
            String c = String.valueOf(text.charAt(i));
            try {
                font.encode(c);
                safe.append(c);
            } catch (IllegalArgumentException e) {
                safe.append('?');
            }
        }
        float width = size.getWidth() - left - right;
        String rest = safe.toString();
        while (!rest.isEmpty()) {
            int end = rest.length();
            // Moves end back to the last space until the piece fits, and drops one character at a
            // time when there is no space. Width is glyph units divided by 1000 times the font
            // size: 500 units at 11 points is 5.5 points. end stays at least 1, so even one very
            // wide character is drawn and the loop moves on.
            while (end > 1 && font.getStringWidth(rest.substring(0, end)) / 1000 * FONT_SIZE > width) {
                int space = rest.lastIndexOf(' ', end - 1);
                end = space > 0 ? space : end - 1;
            }
            room(LEADING);
            stream.beginText();
            stream.setFont(font, FONT_SIZE);
            // Text is placed by its baseline, so the baseline sits FONT_SIZE below the current top
            // y.
            stream.newLineAtOffset(x, y - FONT_SIZE);
            stream.showText(rest.substring(0, end));
            stream.endText();
            y -= LEADING;
            // trim drops the space at which the line was broken.
            rest = rest.substring(end).trim();
        }
    }

    private void image(String attrs) throws IOException {
        Matcher src = Pattern.compile("src='(?:file://)?([^']*)'").matcher(attrs);
        if (!src.find()) return;
        Bitmap bitmap = BitmapFactory.decodeFile(src.group(1));
        // A path that does not decode to a bitmap is skipped without a mark.
        if (bitmap == null) return;
        PDImageXObject image = LosslessFactory.createFromImage(document, bitmap);
        // Pixel sizes count as 0.75 points each. For example, width:400px gives 300 points;
        // without a style size, the bitmap's own pixel size is scaled the same way.
        float w = pixels(attrs, "width", bitmap.getWidth()), h = pixels(attrs, "height", bitmap.getHeight());
        float max = size.getWidth() - left - right;
        // A picture wider than the text area is scaled down to that width, and its height shrinks
        // by the same ratio.
        if (w > max) {
            h = h * max / w;
            w = max;
        }
        room(h);
        stream.drawImage(image, x, y - h, w, h);
        // Leaves 4 points of space below the picture.
        y -= h + 4;
    }

    /** Starts a new page when the next height does not fit on this one. */
    private void room(float height) throws IOException {
        // The current page is kept while the next height still ends at or above the bottom margin.
        // Otherwise the stream is closed and a new page starts at the top-left margin corner.
        if (stream != null && y - height >= bottom) return;
        if (stream != null) stream.close();
        PDPage page = new PDPage(size);
        document.addPage(page);
        stream = new PDPageContentStream(document, page);
        x = left;
        y = size.getHeight() - top;
    }

    private static float inches(String attrs, String name, float otherwise) {
        Matcher m = Pattern.compile(name + ":\\s*([0-9.]+)in").matcher(attrs);
        // There are 72 points per inch, so margin-top: 0.5in gives 36.
        return m.find() ? Float.parseFloat(m.group(1)) * 72 : otherwise;
    }

    private static float pixels(String attrs, String name, float otherwise) {
        // The [^-] keeps, for example, max-width from matching width. It also means the name needs
        // one character before it.
        Matcher m = Pattern.compile("[^-]" + name + ":\\s*([0-9.]+)px").matcher(attrs);
        return m.find() ? Float.parseFloat(m.group(1)) * 0.75f : otherwise * 0.75f;
    }
}
