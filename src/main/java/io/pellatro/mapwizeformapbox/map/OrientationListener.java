/*
 * Turns the system orientation sensor into heading callbacks for one HeadingListener. start
 * registers for updates at normal delay and stop unregisters them. Each reading is rounded to a
 * whole degree, and only changes are forwarded.
 */
package io.pellatro.mapwizeformapbox.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;

class OrientationListener implements SensorEventListener {

    private float lastHeading = 0;
    private SensorManager sensorManager;
    private HeadingListener callback;

    OrientationListener(Context context, HeadingListener callback) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.callback = callback;
    }

    void start() {
        // When registration fails, the listener is unregistered again so no partial registration
        // remains.
        if (!sensorManager.registerListener(this, sensorManager
                .getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL)) {
            sensorManager.unregisterListener(this);
        }
    }

    void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(@NonNull Sensor sensor, int accuracy) {
        // Nothing
    }

    @Override
    public void onSensorChanged(@NonNull SensorEvent event) {
        // values[0] of the orientation sensor is the azimuth in degrees. Rounding makes readings
        // of 11.6 and 12.4 both 12, so the second one is not reported.
        float heading = Math.round(event.values[0]);
        // lastHeading starts at 0, so a first reading that rounds to 0 is not forwarded.
        if (lastHeading != heading) {
            callback.onHeadingChanged(heading);
        }
        lastHeading = heading;
    }
}
