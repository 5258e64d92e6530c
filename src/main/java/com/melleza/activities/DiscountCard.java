/*
 * Shows a bundled card image from the app assets and lets the user open it full screen, save it,
 * share it, or open two related web pages. The image is decoded straight from assets for display,
 * while saving, sharing and the full-screen view work on a copy named rx_card.png in the database
 * directory. That copy is written from the assets the first time one of those actions needs it and
 * is reused afterwards. Each file action first checks storage permission and prepares the folder
 * structure.
 */
package com.melleza.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.melleza.imageDisplay.FullScreenViewActivity;

import app.data.AppUtils;
import app.data.BaseActivity;
import app.data.FileOpener;
import app.data.FileUriHelper;
import app.data.StorageUtils;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DiscountCard extends BaseActivity
{

    Button discountCardPageButton, saveButton, shareButton, drugToolButton;
    ImageView cardImage;
    ScrollView cardScrollView;

    /**
     * Returns whether storage permission is held; if not, it requests it with code 201 and returns
     * false, so the calling action stops for this tap.
     */
    private boolean checkStoragePermission()
    {
        boolean ans = FileUriHelper.hasStoragePermission(DiscountCard.this);
        if (!ans)
            FileUriHelper.requestStoragePermission(DiscountCard.this, 201);
        return ans;
    }
    private void bindViews()
    {
        cardScrollView = findViewById(ViewIds.cardScrollViewId);
        discountCardPageButton = findViewById(ViewIds.discountCardPageButtonId);
        saveButton = findViewById(ViewIds.saveButtonId);
        shareButton = findViewById(ViewIds.shareButtonId);
        drugToolButton = findViewById(ViewIds.drugToolButtonId);
        cardImage = findViewById(ViewIds.cardImageId);
        // If the asset cannot be opened, bm stays null and the ImageView is given no bitmap.
        Bitmap bm = null;
        try {
            bm = loadAssetBitmap("rx_card.png");
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("err:> " + e.getMessage());
        }
        System.out.println("bm:> " + bm);
        System.out.println("im:> " + cardImage);
        cardImage.setImageBitmap(bm);
        cardImage.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                openFullScreenCard();
            }
        });
        saveButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Save and share both use the same storage path, so whichever runs first creates
                // the copy and the other reuses it.
                String documentPath = StorageUtils.databaseDir(getBaseContext()) + "/rx_card.png";
                saveCardToFile(documentPath);
            }
        });
        shareButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                String documentPath = StorageUtils.databaseDir(getBaseContext()) + "/rx_card.png";
                shareCard(documentPath);
            }
        });
        drugToolButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/discountCard.html?show=drugTool"));
                startActivity(intent);
            }
        });
        discountCardPageButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/discountCard.html"));
                startActivity(intent);
            }
        });
        // Posting delays the scroll until after layout, when the scroll view knows its content
        // height; scrolling earlier would have nothing to move through.
        cardScrollView.post(new Runnable()
        {
            @Override
            public void run()
            {
                cardScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }



    /**
     * Decodes the named asset into a Bitmap; BitmapFactory returns null when the bytes cannot be
     * decoded.
     */
    private Bitmap loadAssetBitmap(String path) throws IOException
    {
        InputStream ims = getAssets().open(path);
        Bitmap bitmap = BitmapFactory.decodeStream(ims);
        return bitmap;
    }

    /** Copies the card from the assets into storage unless it is there already. */
    private File cardFile(String path)
    {
        File file = new File(path);
        try {
            // An IOException while copying is only logged, so the returned File may point to
            // nothing.
            if (!file.exists())
                new AppUtils().writeStreamToFile(getAssets().open("rx_card.png"), file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Finishes the activity only after FileOpener.saveToFile completes; an IOException leaves the
     * screen open.
     */
    private void saveCardToFile(String path)
    {
        if(!checkStoragePermission()) return;
        AppUtils.setupFolderStructure(getBaseContext());
        try {
            FileOpener.saveToFile(getBaseContext(), cardFile(path));
            finish();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void shareCard(String path)
    {
        if(!checkStoragePermission()) return;
        AppUtils.setupFolderStructure(getBaseContext());
        // The list holds only the card, so the loop below runs once.
        ArrayList<File> shareList = new ArrayList<>();
        shareList.add(0, cardFile(path));
        ArrayList<Uri> files = new ArrayList<Uri>();
        String fileType = "";
        for(File file : shareList)
        {
            Uri uri = FileUriHelper.getUri(getBaseContext(), file);
            files.add(uri);
            // MIME types are joined with "|", so a single file yields just its own type, e.g.
            // "image/png".
            fileType += fileType.equals("") ? FileOpener.getMimeType(getBaseContext(), uri) : "|" + FileOpener.getMimeType(getBaseContext(), uri);
        }
        String shareTo = getString(StringIds2.discountCardTitle) + "\n";
        shareTo += getString(StringIds2.cardShareIntro) + "\n";
        shareTo += getString(StringIds2.cardShareDetails) + "\n";
        shareTo += "https://goo.gl/gh41up";

        Intent sendIntent = new Intent();
        // The card goes as a stream URI from FileUriHelper, together with text made of three
        // string resources and a link; the activity finishes right after the chooser is started.
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareTo);
        sendIntent.setType(fileType);
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        startActivity(sendIntent);
        finish();

    }
    private void openFullScreenCard()
    {
        if(!checkStoragePermission()) return;
        AppUtils.setupFolderStructure(getBaseContext());
        String pathToDirectory = StorageUtils.databaseDir(getBaseContext());
        String pathToCard = pathToDirectory + "/rx_card.png";

        // Uses the index-keyed format the full-screen viewer reads: entry 0 holds the path under
        // key "0" and is marked as an image.
        String imagesUrl = "[{\"0\": \"" + pathToCard + "\", \"mediaType\":\"img\"}]";

        File cardFile = new File(pathToCard);
        boolean isCardExist = cardFile.exists();
        // The copy is done synchronously, so the file is written before the viewer opens.
        if (!isCardExist) {
            // copy the card from the assets into storage
            try {
                AppUtils appUtils = new AppUtils();
                InputStream inputStream = getAssets().open("rx_card.png");
                appUtils.writeStreamToFile(inputStream, cardFile);
            } catch (Exception e) {
                // A failed copy is rethrown unchecked, so the viewer never opens on a missing
                // file.
                throw new RuntimeException(e);
            }
        }
        Intent intent = new Intent(this, FullScreenViewActivity.class);
        // Position "0" selects the only entry in imgsUrl.
        intent.putExtra("position", "0");
        intent.putExtra("imgsUrl", imagesUrl);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.discountCardLayout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(StringIds2.discountCardTitle);
        // Runs after the layout is set so every findViewById in bindViews finds its view.
        bindViews();
    }

}
