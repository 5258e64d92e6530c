/*
 * Supplies a ViewPager with one page per file path. Each page inflates an item layout, loads the
 * file into its ImageView through Picasso with a loading placeholder, and wires an open button
 * that hands the same URI to another app's viewer. The adapter keeps a reference to the paths list
 * rather than a copy, so the list's size is the page count. The ViewPager adds and removes each
 * page's root view as pages are created and dropped.
 */
package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import app.data.FileUriHelper;

import java.io.File;
import java.util.ArrayList;

import app.data2.DrawableIds;
import app.data2.ViewIds;
import app.data2.LayoutIds;

public class ImagePagerAdapter extends PagerAdapter {
    private Activity activity;
    /**
     * Raw list of path strings. Each element is cast to String when its page is built, so an
     * element of any other type fails at that cast.
     */
    private ArrayList paths;
    private LayoutInflater inflater;

    // constructor
    public ImagePagerAdapter(Activity activity,
                             ArrayList paths) {
        this.activity = activity;
        this.paths = paths;
    }

    @Override
    public int getCount() {
        return this.paths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by identity with the object returned from instantiateItem, which is
        // the page's root view. The cast here and in destroyItem means the item layout's root must
        // be a RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imgDisplay;

        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(LayoutIds.imagePagerItem, container,
                false);

        imgDisplay = (ImageView) viewLayout.findViewById(ViewIds.imageDisplay);

        Button openButton = (Button) viewLayout.findViewById(ViewIds.openButton);

        File imgFile = new File((String) this.paths.get(position));

        // One URI serves both the image load and the button's intent, so the viewer opens the same
        // file that the page shows.
        final Uri uri = FileUriHelper.getUri(activity, imgFile);
        Picasso.get().load(uri).
                placeholder(activity.getResources().getDrawable(DrawableIds.loadingPlaceholder)).into(imgDisplay);

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "image/*");
                // Gives the receiving activity temporary read access to the URI, which it needs
                // when the URI is a content URI rather than a plain file path.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
            }
        });

        ((ViewPager) container).addView(viewLayout);

        // Returning the root view is what lets isViewFromObject match the page and destroyItem
        // remove it later.
        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);

    }

}
