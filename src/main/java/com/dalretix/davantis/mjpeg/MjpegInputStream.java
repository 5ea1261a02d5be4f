package com.dalretix.davantis.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the JPEG frames of a multipart MJPEG stream: each frame runs from the JPEG start marker
 * (FF D8) to the end marker (FF D9); part headers and boundaries between frames are skipped.
 */
public class MjpegInputStream extends DataInputStream {

    private static final int MAX_FRAME = 4 * 1024 * 1024;

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in));
    }

    /**
     * The next frame's bytes, or null at the end of the stream.
     */
    public byte[] readFrame() throws IOException {
        int previous = -1;
        int current;
        while ((current = read()) != -1) {
            if (previous == 0xFF && current == 0xD8) {
                break;
            }
            previous = current;
        }
        if (current == -1) {
            return null;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xFF);
        frame.write(0xD8);
        previous = -1;
        while ((current = read()) != -1 && frame.size() < MAX_FRAME) {
            frame.write(current);
            if (previous == 0xFF && current == 0xD9) {
                return frame.toByteArray();
            }
            previous = current;
        }
        return null;
    }

    public Bitmap readMjpegFrame() throws IOException {
        byte[] frame = readFrame();
        return frame == null ? null : BitmapFactory.decodeByteArray(frame, 0, frame.length);
    }
}
