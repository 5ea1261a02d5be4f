/*
 * Shows activity_viewer and, only when the launching intent's type extra is 1, plays the url extra
 * in its VideoView with a MediaController attached; any other type, including a missing one (read
 * as 0), leaves the view idle.
 */
package com.dalretix.davantis;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the "url" extra; type 1 marks a video.
 */
public class ViewerActivity extends AppCompatActivity {

    VideoView video_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);
        video_view = (VideoView) findViewById(R.id.video_view);
        if (getIntent().getIntExtra("type", 0) == 1) {
            video_view.setMediaController(new MediaController(this));
            video_view.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
            video_view.start();
        }
    }
}
