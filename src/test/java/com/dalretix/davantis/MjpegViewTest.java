/*
 * Opens MjpegViewActivity on a stream URL built from the base URL property and reads what
 * MjpegView currently draws. shown returns null whenever the drawable is not a BitmapDrawable. A
 * working stream is compared pixel for pixel with frame 1 from BackendStandIn, and after a pause
 * no further frames may reach the view. A refused key and an unknown stream must each show a toast
 * and finish the activity.
 */
package com.dalretix.davantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.dalretix.davantis.mjpeg.MjpegView;
import com.dalretix.davantis.mjpeg.MjpegViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import davantis.stubs.BackendStandIn;

/** The live view shows the MJPEG frames of the stream URL; a refused or missing stream closes it. */
public class MjpegViewTest extends StandInTest {

    private static ActivityController<MjpegViewActivity> open(String path) {
        Intent intent = new Intent(app(), MjpegViewActivity.class).putExtra("url", System.getProperty("davantis.base_url") + path);
        return Robolectric.buildActivity(MjpegViewActivity.class, intent).setup();
    }

    private static Bitmap shown(MjpegView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void showsTheStreamFramesUntilPaused() throws InterruptedException {
        ActivityController<MjpegViewActivity> live = open("stream/12/1?api_key=Bearer%20site12-stream-7f3a");
        MjpegView view = (MjpegView) live.get().findViewById(R.id.mjpegview);
        waitFor("a frame", () -> shown(view) != null);
        byte[] jpeg = BackendStandIn.frameJpeg(1);
        Bitmap expected = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(64, shown(view).getWidth());
        assertEquals(48, shown(view).getHeight());
        // sameAs compares pixels as well as size, so a frame decoded from any other bytes fails
        // even at 64x48.
        assertTrue(expected.sameAs(shown(view)));

        live.pause();
        Thread.sleep(300);   // a frame read just before the pause may still be posted
        shadowOf(Looper.getMainLooper()).idle();
        // The drawable is cleared only after late frames have been drained. Any frame posted
        // during the following 500 ms would set a bitmap again and fail the null check.
        view.setImageDrawable(null);
        Thread.sleep(500);   // the stream sends a frame every 100 ms
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown(view));
    }

    @Test
    public void refusedOrMissingStreamShowsTheErrorAndCloses() {
        MjpegViewActivity refused = open("stream/12/1?api_key=Bearer%20wrong").get();
        waitFor("the refusal", refused::isFinishing);
        assertEquals(string(R.string.err_mjpeg), latestToast());

        MjpegViewActivity missing = open("stream/12/9?api_key=Bearer%20site12-stream-7f3a").get();
        waitFor("the missing stream", missing::isFinishing);
        // Two toasts in all shows the missing stream raised its own error, not just the earlier
        // refusal.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shown((MjpegView) missing.findViewById(R.id.mjpegview)));
    }
}
