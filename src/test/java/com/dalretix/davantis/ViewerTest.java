/*
 * Opens ViewerActivity under Robolectric with an intent that carries a URL, then reads the shadow
 * of its VideoView to see whether the URL was set and playback started. One test sends the type
 * extra as 1; the other leaves it out.
 */
package com.dalretix.davantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/** The video viewer plays the URL it is given as a video (type 1). */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    private static final String URL = "http://api.vendor.example:47831/api/media/alarms/1036/video.mp4?api_key=Bearer%20site12-stream-7f3a";

    /**
     * setup() runs the activity through create, start and resume before the view is read, so the
     * activity has already acted on the intent.
     */
    private static ShadowVideoView open(Intent intent) {
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
        return shadowOf((VideoView) viewer.findViewById(R.id.video_view));
    }

    @Test
    public void playsTheVideoUrl() {
        ShadowVideoView video = open(new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)
                .putExtra("url", URL).putExtra("type", 1));
        assertEquals(URL, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void playsNothingWithoutTheVideoType() {
        ShadowVideoView video = open(new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class).putExtra("url", URL));
        assertNull(video.getVideoURIString());
        // The state is -1, not START, and the URI is null, so without the type extra the viewer
        // neither sets the video nor starts it.
        assertEquals(-1, video.getCurrentVideoState());
    }
}
