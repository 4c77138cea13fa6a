// Stand-in for Play services vision's CameraSource (no camera device here): while started, each
// preview frame the camera delivers through onPreviewFrame goes to the detector.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

public class CameraSource {

    private final Detector<?> detector;
    private boolean running;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder holder) {
        running = true;
        return this;
    }

    public void stop() {
        running = false;
    }

    public void release() {
        stop();
    }

    /** A picture from the camera's preview. */
    public void onPreviewFrame(Bitmap picture) {
        if (running) {
            detector.receiveFrame(new Frame.Builder().setBitmap(picture).build());
        }
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        public CameraSource build() {
            return source;
        }
    }
}
