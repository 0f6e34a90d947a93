// Stands in for com.google.android.gms.vision.CameraSource (Play services vision): the camera is a picture file chosen by the
// system property "standin.camera.picture", fed to the detector as NV21 preview frames until stopped.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class CameraSource {
    private final Detector<?> detector;
    private volatile Thread preview;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /**
     * Unlike the real start, which opens the device camera, this sends one frame from the picture
     * named by the system property every 100 ms, throwing IOException when none is set or read.
     */
    public CameraSource start() throws IOException {
        String path = System.getProperty("standin.camera.picture");
        BufferedImage picture = path == null ? null : ImageIO.read(new File(path));
        if (picture == null) {
            throw new IOException("No camera picture: " + path);
        }
        Frame frame = toFrame(picture);
        Thread thread = new Thread(() -> {
            while (preview == Thread.currentThread()) {
                detector.receiveFrame(frame);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException stopped) {
                    return;
                }
            }
        }, "camera-preview");
        preview = thread;
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        Thread thread = preview;
        preview = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    /** NV21: a luminance byte per pixel, then the chroma plane (grey). */
    private static Frame toFrame(BufferedImage picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = picture.getRGB(x, y);
                int luma = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                nv21[y * width + x] = (byte) luma;
            }
        }
        return new Frame.Builder().setImageData(ByteBuffer.wrap(nv21), width, height, ImageFormat.NV21).build();
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        /** The picture is always in focus. */
        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            // Ignores the flag; the real builder sets the camera's focus mode.
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
