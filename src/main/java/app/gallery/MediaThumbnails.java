/*
 * Builds attachment rows in a TableLayout from JSON arrays of media entries and loads previews
 * into them. Each entry keeps its file path under its own array index as key (entry 2 under "2")
 * and may carry a mediaType, which defaults to img. pdf and fil entries are reclassified from the
 * file's MIME type. Images go through loadImageInto, videos get a framed thumbnail with a play
 * button, and other files get a type icon. populateRows and populateRowsFromArray add delete
 * buttons that rebuild the fragment's pendingFiles through removeEntry. restoreRows builds rows
 * that open their media on tap.
 */
package app.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.VideoView;

import com.melleza.imageDisplay.FullScreenVideoPlayer;
import com.melleza.imageDisplay.FullScreenViewActivity;
import com.squareup.picasso.Picasso;

import app.data.BaseFragment;
import app.data.FileOpener;
import app.data.FileUriHelper;
import app.data.MimeFilter;
import app.data.MimeTypes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data2.DrawableIds;

public class MediaThumbnails {

    /**
     * Matches the top-level part first, then exact full types, ignoring case. A null type or
     * anything unmatched gives fil, and audio shares the vid tag, so audio files take the video
     * row path. For example, "image/png" splits to "image" and gives img, while "application/pdf"
     * reaches its exact match and gives pdf.
     */
    private String classifyMimeType(String mimeType) {
        System.out.println("Media--Type = " + mimeType);

        if (mimeType == null)
            return "fil";

        String[] types = mimeType.split("/");
        if (types[0].toLowerCase().equals("image"))
            return "img";
        else if (types[0].toLowerCase().equals("video"))
            return "vid";
        else if (types[0].toLowerCase().equals("audio"))
            return "vid";
        else if (mimeType.toLowerCase().equals("application/pdf"))
            return "pdf";
        else if (mimeType.toLowerCase().equals("application/vnd.ms-excel"))
            return "excel";
        else if (mimeType.toLowerCase().equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
            return "excel";
        else if (mimeType.toLowerCase().equals("application/msword"))
            return "word";
        else if (mimeType.toLowerCase().equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
            return "word";

        return "fil";
    }

    /**
     * Keeps the aspect ratio. Wider-than-tall sources get 70% of the screen width, and all others
     * get 50% of the screen height. The other side is scaled by the same factor and floored.
     * Example: a 1920x1080 video on a 1080-wide screen gives width 756 and factor 756/1920 =
     * 0.39375, so height is floor(425.25) = 425.
     */
    private Point scaleSize(Point origSize, Point screenSize) {
        int height, width;

        //if xPic > yPic, //we normalise the width but not the height and vice versa
        //ar = scale factor
        float ar;
        // Square sizes fail this strict test and take the height-based branch.
        if (origSize.x > origSize.y) {
            width = (int) Math.floor(screenSize.x * (0.7));
            ar = width / ((float) origSize.x);
            height = (int) Math.floor(ar * origSize.y);
            System.out.println("==================================" + origSize);
            System.out.println("ar = " + ar);
        } else {
            System.out.println("==================================>" + screenSize);
            height = (int) Math.floor(screenSize.y * (0.5));
            ar = height / ((float) origSize.y);
            width = (int) Math.floor(ar * origSize.x);
        }

        Point size = new Point();
        size.set(width, height);

        return size;
    }

    /**
     * The box comes from the screen width, not from the image's own ratio, and centerCrop fills
     * it. On a 1080-wide screen a landscape image gets 756 by 444 (756/1.7 = 444.7, truncated),
     * while a portrait or square image gets 702 by 702 from 65% of the width. A missing file takes
     * 384 by 216 and is still handed to Picasso.
     */
    public void loadImageInto(final ImageView iv, String fPath, final Context context) {
        File origFile = null;
        int w = 0;
        int h = 0;
        try {
            origFile = new File(fPath);

            // getScreenSize casts the context to Activity. Any other context throws
            // ClassCastException, which the NullPointerException catch below does not handle.
            final Point deviceSize = getScreenSize(context);
            if (origFile.exists()) {
                // If the file cannot be decoded, both sides come back as -1. -1 is not greater
                // than -1, so that case takes the portrait branch.
                Point origSize = readImageSize(fPath);

                double val = (deviceSize.x * (0.7));
                w = (int) val;

                if (origSize.x > origSize.y) {
                    val = w / 1.7;
                    h = (int) val;
                } else {
                    val = deviceSize.x * (0.65);
                    w = (int) val;
                    h = w * 1;
                }

            } else {
                w = 384;
                h = 216;
            }

            final Uri uri = FileUriHelper.getUri(context, origFile);
            Picasso.get().load(uri)
                    .placeholder(context.getResources().getDrawable(DrawableIds.loadingPlaceholder))
                    .resize(w, h)
                    .centerCrop()
                    .into(iv);

        } catch (NullPointerException ee) {
            // Only NullPointerException is caught, for example from a null path passed to new
            // File. It is printed, and the view keeps whatever it showed before.
            System.out.println(ee.getMessage());
            ee.printStackTrace();
        }


    }

    /**
     * Takes the dimensions from a decoded frame at the retriever's default time rather than from
     * metadata keys. Any failure, such as an unreadable path or a null frame, reports (0, 0). The
     * video row builders test for that value and fall back to a placeholder.
     */
    public Point getVideoSize(String filePath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Point size = new Point();
        try {

            mmr.setDataSource(filePath);
            Bitmap bmp = mmr.getFrameAtTime();
            int height = bmp.getHeight();
            int width = bmp.getWidth();

            mmr.release();
            size.set(width, height);
            System.out.println("Video Size ==================================" + size);
        } catch (Exception ee) {
            size.set(0, 0);
        }
        return size;
    }

    /**
     * Returns the default display's size in pixels. The context must be an Activity, or the cast
     * throws.
     */
    public Point getScreenSize(Context c) {
        Display display = ((Activity) c).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * content URIs ask the ContentResolver. Any other scheme derives the type from the URL's
     * extension through MimeTypeMap, lowercased first so that a.JPG and a.jpg map alike. Either
     * way the result can be null, which classifyMimeType turns into fil.
     */
    public String getMimeType(Context context, Uri uri) {
        String mimeType = null;

        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension =
                    MimeTypeMap.getFileExtensionFromUrl(
                            uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }

        return mimeType;
    }

    //Transforms the a json array containing file paths to row format
    public void populateRows(final Context context, final BaseFragment fragment) throws JSONException {

        // Appends one row per entry in fragment.pendingFiles to fragment.attachmentTable, after
        // any rows already there, so calling this twice without clearing the table duplicates
        // rows. This single LayoutParams instance is shared by every row built in the call.
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT
        );

        lp.setMargins(10, 20, 10, 10);


        // Entry i holds its path under the string key "i", the numbering that removeEntry restores
        // after a delete. A missing key makes getString throw JSONException, which ends the loop
        // with the earlier rows already added.
        for (int i = 0; i < fragment.pendingFiles.length(); i++) {
            //The current value at a index in the mediaEntries json array
            JSONObject item = fragment.pendingFiles.getJSONObject(i);

            System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>imgUrlStr>^^^^^^^^^^^^^^^^^>" + item);
            //Key for the json object
            final String key = "" + i;
            //The entry's file path
            String imgUrlStr = (item.getString(key));

            //The media entry's type
            String type;
            if (item.has("mediaType"))
                type = (item.getString("mediaType"));
            else
                type = "img";

            //A row to hold the media entries data
            final TableRow tr = new TableRow(context);
            tr.setLayoutParams(lp);

            // A pdf tag is not taken as given. It becomes fil so that the MIME lookup decides, and
            // the lookup can still return pdf and select the PDF icon.
            if (type.equals("pdf")) {
                type = "fil";
            }

            // The extension label below needs type fil, which here only the lookup can produce, so
            // this empty default is never labelled. A null lookup result also skips the label.
            String mimeType = "";
            //If the media type is a file then determine the mime type
            if (type.equals("fil")) {
                Uri contentUri = FileUriHelper.getUri(context, new File(imgUrlStr));
                mimeType = getMimeType(context, contentUri);
                type = classifyMimeType(mimeType);
            }
            System.out.println("777777777777777777777777777777777777777777777777");
            if (type.equals("img")) {
                System.out.println("Hiiiiiiiiiiiiiiiiiiiiii");
                ImageView iv = new ImageView(context);
                loadImageInto(iv, imgUrlStr, context);
                tr.addView(iv);
            } else if (type.equals("vid")) {

                // addVideoRow only fills tr. The row reaches the table below, together with its
                // delete button, as the image and icon rows do.
                addVideoRow(context, fragment.attachmentTable, key, imgUrlStr, tr);
            } else {
                ImageView iv = new ImageView(context);
                // pdf, excel and word get their own icons. Any other tag, including an unknown
                // mediaType read from the JSON, gets the generic file icon.
                int id = iconForType(type);

                if (mimeType != null && type.equals("fil")) {
                    // Concatenating a null extension gives the text "null" rather than an
                    // exception.
                    String ext = "" + MimeTypes.getExtension(mimeType);

                    System.out.println("MimeType = " + mimeType + "---" + ext);
                    // For generic files, the icon is loaded through a MimeFilter transformation
                    // that is given this extension text.
                    MimeFilter filter = new MimeFilter();
                    filter.setText(ext);
                    Picasso.get().load(id).transform(filter).
                            placeholder(context.getResources().getDrawable(DrawableIds.loadingPlaceholder)).into(iv);
                } else {
                    Picasso.get().load(id).
                            placeholder(context.getResources().getDrawable(DrawableIds.loadingPlaceholder)).into(iv);
                }
                tr.addView(iv);
            }


            ImageButton deleteButton = new ImageButton(context);
            deleteButton.setImageResource(DrawableIds.deleteIcon);
            deleteButton.setBackgroundResource(DrawableIds.deleteBackground);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Delete the row from the screen
                    TableRow selectedRow = (TableRow) v.getParent();
                    // The row's current position in the table, not the loop index, chooses the
                    // entry to drop, so later deletes still line up after earlier rows are gone.
                    // This only holds while table rows and pendingFiles entries stay in the same
                    // order and the table has no other children.
                    int index = fragment.attachmentTable.indexOfChild(selectedRow);
                    fragment.attachmentTable.removeView(selectedRow);
                    //Delete the row from the json object
                    fragment.pendingFiles = removeEntry(fragment.pendingFiles, index);
                }
            });

            // The delete button must be a direct child of tr, because its handler finds the row
            // through v.getParent().
            tr.addView(deleteButton);
            fragment.attachmentTable.addView(tr);

            System.out.println("Hello new table => ");
            System.out.println("" + fragment.pendingFiles);
        }
    }

    //Transforms the a json array containing file paths to row format
    public void populateRowsFromArray(final Context context, final BaseFragment fragment, JSONArray items) throws JSONException {

        // Builds the same rows as populateRows but reads them from items, while delete clicks
        // still edit fragment.pendingFiles. A delete therefore removes the right entry only when
        // items lines up with pendingFiles and the table held no rows before this call.
        for (int i = 0; i < items.length(); i++) {
            //The current value at a index in the items json array
            JSONObject item = items.getJSONObject(i);

            System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>imgUrlStr>^^^^^^^^^^^^^^^^^>" + item);
            //Key for the json object
            final String key = "" + i;
            //The entry's file path
            String imgUrlStr = (item.getString(key));

            //The media entry's type
            String type;
            if (item.has("mediaType"))
                type = (item.getString("mediaType"));
            else
                type = "img";

            //A row to hold the media entries data
            final TableRow tr = new TableRow(context);
            // Unlike populateRows, each row gets its own LayoutParams with the same 10/20/10/10
            // margins.
            TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(10, 20, 10, 10);
            tr.setLayoutParams(lp);
            if (type.equals("pdf")) {
                type = "fil";
            }
            String mimeType = "";
            //If the media type is a file then determine the mime type
            if (type.equals("fil")) {
                Uri contentUri = FileUriHelper.getUri(context, new File(imgUrlStr));
                mimeType = getMimeType(context, contentUri);
                type = classifyMimeType(mimeType);
                System.out.println("*********************************************");
                System.out.println("" + type);
            }
            if (type.equals("img")) {
                System.out.println("" + imgUrlStr);
                ImageView iv = new ImageView(context);
                loadImageInto(iv, imgUrlStr, context);
                tr.addView(iv);
            } else if (type.equals("vid")) {
                System.out.println("Hello video???");
                addVideoRow(context, fragment.attachmentTable, key, imgUrlStr, tr);
            } else {
                ImageView iv = new ImageView(context);
                int id = iconForType(type);

                if (mimeType != null && type.equals("fil")) {
                    String ext = "" + MimeTypes.getExtension(mimeType);

                    System.out.println("MimeType = " + mimeType + "---" + ext);
                    MimeFilter filter = new MimeFilter();
                    filter.setText(ext);
                    Picasso.get().load(id).transform(filter).
                            placeholder(context.getResources().getDrawable(DrawableIds.loadingPlaceholder)).into(iv);
                } else {
                    Picasso.get().load(id).
                            placeholder(context.getResources().getDrawable(DrawableIds.loadingPlaceholder)).into(iv);
                }
                tr.addView(iv);
            }


            ImageButton deleteButton = new ImageButton(context);
            deleteButton.setImageResource(DrawableIds.deleteIcon);
            deleteButton.setBackgroundResource(DrawableIds.deleteBackground);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Delete the row from the screen
                    TableRow selectedRow = (TableRow) v.getParent();
                    int index = fragment.attachmentTable.indexOfChild(selectedRow);
                    fragment.attachmentTable.removeView(selectedRow);
                    //Delete the row from the json object
                    fragment.pendingFiles = removeEntry(fragment.pendingFiles, index);
                }
            });

            tr.addView(deleteButton);
            fragment.attachmentTable.addView(tr);

            System.out.println("Hello new table => ");
            System.out.println("" + fragment.pendingFiles);
        }
    }

    /**
     * Returns a new array and renumbers the kept entries, because each entry's path key must equal
     * its position. Example: removing index 1 from [{"0":a},{"1":b},{"2":c}] gives
     * [{"0":a,"mediaType":"img"},{"1":c,"mediaType":"img"}]. Only the path, mediaType (defaulting
     * to img) and url are copied. An out-of-range index keeps every entry.
     */
    public JSONArray removeEntry(JSONArray oldArray, int index) {
        JSONArray newArray = new JSONArray();

        // c counts the entries kept so far and becomes each new key, which closes the gap left by
        // the removed entry.
        int c = 0;
        try {
            for (int i = 0; i < oldArray.length(); i++) {
                if (i != index) {

                    JSONObject oldObject = oldArray.getJSONObject(i);

                    JSONObject newObject = new JSONObject();
                    newObject.put("" + c, oldObject.getString("" + i));

                    String mediaType = "img";
                    if (oldObject.has("mediaType")) {
                        mediaType = oldObject.getString("mediaType");
                    }

                    newObject.put("mediaType", mediaType);
                    if (oldObject.has("url")) {
                        newObject.put("url", oldObject.getString("url"));
                    }
                    newArray.put(newObject);
                    c++;

                }

            }
        } catch (Exception ee) {
            // Any failure, such as an entry missing its own index key, stops the copy. The method
            // then returns only the entries built before that point.
            ee.printStackTrace();
        }

        System.out.println(newArray.toString());


        return newArray;

    }

    /**
     * Rebuilds rows from a serialized entry array without delete buttons. Image rows open
     * FullScreenViewActivity, video rows open the full-screen player, and other files open through
     * FileOpener. Views are created with v's context, while URIs, resources and the file opener
     * use cnt.
     */
    public void restoreRows(TableLayout tableLayout, Context cnt, View v, String mediaArray) throws JSONException {

        System.out.println("data was reloaded");
        final JSONArray mediaEntries = new JSONArray(mediaArray);

        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT
        );

        lp.setMargins(10, 20, 10, 10);

        for (int i = 0; i < mediaEntries.length(); i++) {
            String type;

            System.out.println("i = " + i);

            JSONObject item = mediaEntries.getJSONObject(i);



            System.out.println("jsonObject = " + item);
            if (item.has("mediaType"))
                type = (item.getString("mediaType"));
            else
                type = "img";

            System.out.println("Check Past data");
            System.out.println("mediaType = " + type);

            if (type.equals("pdf")) {
                type = "fil";
            }
            // key must equal the entry's position, because addImageRow sends it to the full-screen
            // viewer together with the whole array.
            final String key = "" + i;

            String imgUrlStr = (item.getString(key));

            final TableRow tr = new TableRow(v.getContext());
            tr.setLayoutParams(lp);

            String mimeType = "";
            //If the media type is a file then determine the mime type
            File imgFile = null;
            if (type.equals("fil")) {
                imgFile = new File(imgUrlStr);
                Uri contentUri = FileUriHelper.getUri(cnt, imgFile);
                mimeType = getMimeType(cnt, contentUri);
                type = classifyMimeType(mimeType);
            }
            if (type.equals("img")) {

                addImageRow(cnt, mediaEntries, tableLayout, key, imgUrlStr, tr, v);

            } else if (type.equals("vid")) {
                addVideoRowWithView(cnt, mediaEntries, tableLayout, key, imgUrlStr, tr, v);
            } else {

                ImageView iv = new ImageView(cnt);
                int id = iconForType(type);

                if (mimeType != null && type.equals("fil")) {
                    String ext = "" + MimeTypes.getExtension(mimeType);

                    System.out.println("MimeType = " + mimeType + "---" + ext);
                    MimeFilter filter = new MimeFilter();
                    filter.setText(ext);
                    Picasso.get().load(id).transform(filter).
                            placeholder(cnt.getResources().getDrawable(DrawableIds.loadingPlaceholder)).into(iv);
                } else {
                    Picasso.get().load(id).
                            placeholder(cnt.getResources().getDrawable(DrawableIds.loadingPlaceholder)).into(iv);
                }

                // Copied to a final local so the listener can capture it. It is null unless this
                // entry went through the MIME lookup.
                final File selectedFile = imgFile;

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // An IOException from FileOpener is only printed, so the tap has no
                            // visible effect.
                            FileOpener.open(cnt, selectedFile);
                        } catch (IOException ee) {
                            ee.printStackTrace();
                        }
                    }
                });

                tr.addView(iv);
                // Icon rows are appended here, while image and video rows are appended inside
                // their helpers.
                tableLayout.addView(tr);
            }

        }

    }

    /**
     * Shows a 50 by 50 center-cropped preview of the first entry only, read under key "0". The
     * entry's type is not checked. An empty array or a missing file leaves the view unchanged.
     */
    public void loadThumbnail(ImageView iv, String mediaArray, Context c) throws JSONException {

        final JSONArray mediaEntries = new JSONArray(mediaArray);

        if (mediaEntries.length() > 0) {

            JSONObject item = mediaEntries.getJSONObject(0);
            String imgUrlStr = item.getString("0");

            File f = new File(imgUrlStr);
            if (f.exists()) {

                final Uri uri = FileUriHelper.getUri(c, f);
                Picasso.get().load(uri).resize(50, 50).centerCrop().into(iv);

            }

        }
    }

    /**
     * Appends an image row to the table. A tap starts FullScreenViewActivity with the entry's key,
     * as a String, under "position" and the whole array as JSON text under "imgsUrl". The viewer
     * thus receives every entry plus the one that was tapped.
     */
    private void addImageRow(
            final Context c, final JSONArray mediaEntries, final TableLayout tableLayout,
            final String key, final String imgUrlStr, final TableRow tr, View v) {
        System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%" + mediaEntries.toString());

        ImageView iv = new ImageView(v.getContext());
        loadImageInto(iv, imgUrlStr, c);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                System.out.println(key);

                Intent i = new Intent(c, FullScreenViewActivity.class);
                i.putExtra("position", key);
                i.putExtra("imgsUrl", mediaEntries.toString());
                c.startActivity(i);
            }
        });
        tr.addView(iv);
        tableLayout.addView(tr);
    }

    /**
     * Fills tr with a cyan-backed frame sized by scaleSize, the video's thumbnail as the VideoView
     * background, and a centered play button. The caller adds tr to the table. When getVideoSize
     * reports (0, 0), the frame is 247 by 221 with a placeholder background, and no VideoView is
     * added, so only the play button shows.
     */
    private void addVideoRow(Context c, TableLayout tableLayout, final String key, final String imgUrlStr, final TableRow tr) {

        Bitmap bm;

        final Context context = c;
        Point origVidSize = getVideoSize(imgUrlStr);
        Point vidSize;

        if (origVidSize.x != 0 && origVidSize.y != 0) {
            vidSize = scaleSize(origVidSize, getScreenSize(context));

            bm = ThumbnailUtils.createVideoThumbnail(imgUrlStr,
                    MediaStore.Images.Thumbnails.MINI_KIND);

        } else {
            bm = BitmapFactory.decodeResource(context.getResources(), DrawableIds.videoPlaceholder);
            vidSize = new Point(247, 221);
        }


        System.out.println("origVidSize = " + origVidSize);

        TableRow.LayoutParams ll = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        LinearLayout movieListLayout = new LinearLayout(c);
        movieListLayout.setLayoutParams(ll);


        FrameLayout frame = new FrameLayout(c);
        frame.setBackgroundColor(Color.CYAN);
        LinearLayout.LayoutParams llf = new LinearLayout.LayoutParams(vidSize.x,
                vidSize.y);

        System.out.println("frame = " + vidSize.x + ", " + vidSize.y);
        frame.setLayoutParams(llf);

        final VideoView videoView = new VideoView(c);


        final File videoFile = new File(imgUrlStr);

        videoView.setVideoURI(FileUriHelper.getUri(c, videoFile));

        // This test and the one above agree only when both sides are zero. A size with just one
        // zero side gets the 247 by 221 frame but still adds a VideoView whose background is the
        // placeholder bitmap.
        if (origVidSize.equals(0, 0)) {
            System.out.println("video Size" + videoView.getHeight() + ", "
                    + videoView.getWidth());
            frame.setBackgroundResource(DrawableIds.videoFrameBackground);

        } else {
            videoView.setBackgroundDrawable(new BitmapDrawable(bm));
        }

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        videoView.setLayoutParams(fl);

        ImageButton playbutton = new ImageButton(c);
        FrameLayout.LayoutParams fb = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        playbutton.setLayoutParams(fb);
        playbutton.setImageResource(DrawableIds.playButton);
        playbutton.setBackgroundColor(Color.TRANSPARENT);
        playbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The inline VideoView starts before the full-screen player launches, and the
                // player receives only the path string.
                videoView.start();
                Intent i = new Intent(context, FullScreenVideoPlayer.class);
                i.putExtra("videoPath", "" + imgUrlStr);
                context.startActivity(i);

            }
        });

        if (!origVidSize.equals(0, 0)) {
            frame.addView(videoView);
        }

        frame.addView(playbutton);
        movieListLayout.addView(frame);
        tr.addView(movieListLayout);

    }

    /**
     * Builds the same frame, thumbnail and play button as addVideoRow, but creates its views with
     * v's context and also appends the row to the table.
     */
    private void addVideoRowWithView(final Context c, final JSONArray mediaEntries, final TableLayout tableLayout, final String key, final String imgUrlStr, final TableRow tr, View v) {

        Bitmap bm;

        final Context context = c;
        // The result is scaled again at the next test. A second pass returns the same size,
        // because the fitted side already equals its target and the factor becomes 1: 1920x1080
        // gives 756x425 both times. A failed read of (0, 0) becomes width 0, since 0 times
        // infinity is NaN and casts to 0, so the zero test still chooses the placeholder.
        Point origVidSize = scaleSize(getVideoSize(imgUrlStr), getScreenSize(v.getContext()));
        Point vidSize;

        if (origVidSize.x != 0 && origVidSize.y != 0) {
            vidSize = scaleSize(origVidSize, getScreenSize(v.getContext()));
            bm = ThumbnailUtils.createVideoThumbnail(imgUrlStr,
                    MediaStore.Images.Thumbnails.MINI_KIND);


        } else {
            bm = BitmapFactory.decodeResource(context.getResources(), DrawableIds.videoPlaceholder);
            vidSize = new Point(247, 221);
        }

        System.out.println("origVidSize = " + origVidSize);
        TableRow.LayoutParams ll = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        LinearLayout movieListLayout = new LinearLayout(v.getContext());
        movieListLayout.setLayoutParams(ll);


        FrameLayout frame = new FrameLayout(v.getContext());
        frame.setBackgroundColor(Color.CYAN);
        frame.setLayoutParams(new LinearLayout.LayoutParams(vidSize.x, vidSize.y));

        final VideoView videoView = new VideoView(v.getContext());

        final File videoFile = new File(imgUrlStr);

        videoView.setVideoURI(FileUriHelper.getUri(c, videoFile));

        if (origVidSize.x != 0 && origVidSize.y != 0) {
            videoView.setBackgroundDrawable(new BitmapDrawable(bm));
        } else {
            System.out.println("video Size" + videoView.getHeight() + ", "
                    + videoView.getWidth());
            frame.setBackgroundResource(DrawableIds.videoFrameBackground);

        }

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        videoView.setLayoutParams(fl);

        ImageButton playbutton = new ImageButton(v.getContext());
        FrameLayout.LayoutParams fb = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        playbutton.setLayoutParams(fb);
        playbutton.setImageResource(DrawableIds.playButton);
        playbutton.setBackgroundColor(Color.TRANSPARENT);
        playbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                videoView.start();
                Intent i = new Intent(context, FullScreenVideoPlayer.class);
                i.putExtra("videoPath", "" + imgUrlStr);
                context.startActivity(i);

            }
        });
        if (origVidSize.x != 0 && origVidSize.y != 0) {
            frame.addView(videoView);
        }

        frame.addView(playbutton);
        movieListLayout.addView(frame);
        tr.addView(movieListLayout);
        tableLayout.addView(tr);

    }

    /**
     * Every tag other than pdf, excel and word, including fil, gets the generic file icon.
     */
    private int iconForType(String type) {
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        System.out.println("fileType:" + type);
        if (type.equals("pdf")) {
            return DrawableIds.pdfIcon;
        } else if (type.equals("excel")) {
            return DrawableIds.excelIcon;
        } else if (type.equals("word")) {
            return DrawableIds.wordIcon;
        }

        return DrawableIds.fileIcon;
    }

    /**
     * Returns width by height as a Point. An unreadable or non-image file gives (-1, -1), which
     * loadImageInto's orientation test treats as portrait.
     */
    private Point readImageSize(String filePath) {
        // Decode image size without fully loading it into memory
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, o);
        int imageHeight = o.outHeight;
        int imageWidth = o.outWidth;

        Point origSize = new Point();
        origSize.set(imageWidth, imageHeight);

        return origSize;

    }

    /**
     * Reads each entry's path under its own index key, in array order, and ignores mediaType, so
     * videos and documents are included as well. The raw list holds only File objects. An empty
     * array gives an empty list, and a missing key throws JSONException.
     */
    public static ArrayList parsePathList(String mediaEntries) throws JSONException {
        ArrayList<File> files = new ArrayList<File>();
        //parse the media-entries string into a json array
        JSONArray jsonArray = new JSONArray(mediaEntries);
        //cycle the json array adding all the files in it to the list
        for (int k = 0; k < jsonArray.length(); k++) {
            JSONObject item = jsonArray.getJSONObject(k);
            String imgUrlStr = (item.getString("" + k));
            files.add(new File(imgUrlStr));
        }

        return files;

    }
}
