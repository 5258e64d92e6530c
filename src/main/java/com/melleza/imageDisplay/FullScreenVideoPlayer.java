/*
 * Builds the screen in code: a VideoView with playback controls, pointed at a content URI for the
 * given path, which starts at once.
 */
package com.melleza.imageDisplay;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import app.data.FileUriHelper;

import java.io.File;

/** Plays the video file named by the "videoPath" extra full screen. */
public class FullScreenVideoPlayer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        // The extra is required: new File(null) throws NullPointerException.
        videoView.setVideoURI(FileUriHelper.getUri(this, new File(getIntent().getStringExtra("videoPath"))));
        videoView.start();
    }
}
