/*
 * An ImageView that plays an MJPEG stream: setSource starts a background thread that decodes one
 * frame at a time and posts each to the UI thread as the view's bitmap. The volatile playing flag
 * is shared by both threads and ends the loop; stopPlayback clears it and closes the stream so a
 * blocked read fails and the thread exits. Display modes map to ImageView scale types, and an
 * optional overlay shows frames per second since the last setSource.
 */
package com.dalretix.davantis.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Shows the frames of an MjpegInputStream as they arrive, read on a background thread. Display
 * modes: SIZE_STANDARD (frame at its size, centred), SIZE_BEST_FIT (scaled to fit, keeping its
 * shape), SIZE_FULLSCREEN (stretched to the view).
 */
public class MjpegView extends ImageView {

    public static final int SIZE_STANDARD = 1;
    public static final int SIZE_BEST_FIT = 4;
    public static final int SIZE_FULLSCREEN = 8;

    private MjpegInputStream source;
    private volatile boolean playing = false;
    private boolean showFps = false;
    private int frames = 0;
    private long started;
    private final Paint fpsPaint = new Paint();

    public MjpegView(Context context) {
        super(context);
        fpsPaint.setColor(Color.WHITE);
    }

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fpsPaint.setColor(Color.WHITE);
    }

    public void setSource(MjpegInputStream source) {
        // Closes any earlier stream first, so its reader thread ends on a read error instead of
        // running alongside the new one.
        stopPlayback();
        this.source = source;
        if (source == null) {
            return;
        }
        playing = true;
        started = System.currentTimeMillis();
        // The thread keeps its own reference, since stopPlayback sets the source field to null.
        final MjpegInputStream stream = source;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap frame;
                    // Because playing is volatile, this check sees stopPlayback's write from the
                    // UI thread; a null frame (end of stream, or a frame too long to finish) also
                    // ends the loop.
                    while (playing && (frame = stream.readMjpegFrame()) != null) {
                        final Bitmap shown = frame;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // frames is only changed here on the UI thread, where onDraw also
                                // reads it, so it needs no locking.
                                frames++;
                                setImageBitmap(shown);
                            }
                        });
                    }
                } catch (IOException e) {
                    // The stream ended or was closed by stopPlayback.
                }
            }
        }).start();
    }

    public void setDisplayMode(int mode) {
        if (mode == SIZE_BEST_FIT) {
            setScaleType(ScaleType.FIT_CENTER);
        } else if (mode == SIZE_FULLSCREEN) {
            setScaleType(ScaleType.FIT_XY);
        } else {
            setScaleType(ScaleType.CENTER);
        }
    }

    public void showFps(boolean show) {
        showFps = show;
        invalidate();
    }

    public void stopPlayback() {
        playing = false;
        if (source != null) {
            try {
                source.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            source = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showFps) {
            // Elapsed whole seconds, at least 1 to avoid dividing by zero; integer division
            // throughout, e.g. 45 frames after 3.7 s gives 45 / 3 = 15 fps.
            long seconds = Math.max(1, (System.currentTimeMillis() - started) / 1000);
            canvas.drawText(frames / seconds + " fps", 10, 20, fpsPaint);
        }
    }
}
