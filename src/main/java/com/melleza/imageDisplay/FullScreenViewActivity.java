package com.melleza.imageDisplay;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.gallery.ImagePagerAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Pages through a record's images full screen. Extras: "imgsUrl", the record's entry array
 * (entry i holds its path under key "i"), and "position", the key of the entry tapped.
 */
public class FullScreenViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> paths = new ArrayList<>();
        try {
            JSONArray entries = new JSONArray(getIntent().getStringExtra("imgsUrl"));
            for (int i = 0; i < entries.length(); i++) {
                // Entry i is read under the key "i". A mismatch throws and the later entries are
                // left out.
                paths.add(entries.getJSONObject(i).getString("" + i));
            }
        } catch (JSONException e) {
            // On bad JSON the pager still shows the paths read before the error.
            e.printStackTrace();
        }
        ViewPager pager = new ViewPager(this);
        setContentView(pager);
        pager.setAdapter(new ImagePagerAdapter(this, paths));
        // "position" arrives as a string, not an int. A missing or non-numeric value throws
        // NumberFormatException. It is used as the page index, which works because paths keep the
        // order of the entries.
        pager.setCurrentItem(Integer.parseInt(getIntent().getStringExtra("position")));
    }
}
