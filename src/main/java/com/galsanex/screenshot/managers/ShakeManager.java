/*
 * Detects shake gestures from the default accelerometer and reports each counted shake to one
 * listener. One shared, lazily created instance holds the SensorManager, the sensor and a single
 * ShakeDetector. startDetect sets the detector's listener and registers it, and stopDetect
 * unregisters it. The detector turns each reading into a g-force and counts peaks above a
 * threshold that are at least 500 ms apart, restarting the count after 3 s without one.
 */
package com.galsanex.screenshot.managers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeManager {
    private static ShakeManager instance;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private ShakeDetector mShakeDetector;

    public static ShakeManager getInstance(){
        if(instance==null){
            instance = new ShakeManager();
        }
        return instance;
    }

    public void startDetect(Context context,OnShakeListener onShakeListener){
        // The sensor service and sensor are fetched only on the first call, so later calls reuse
        // them whatever context they pass.
        if(mSensorManager==null){
            mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if(mShakeDetector==null){
            mShakeDetector = new ShakeDetector();
        }

        // Each call replaces the listener, so only the latest one receives shakes.
        mShakeDetector.setOnShakeListener(onShakeListener);
        mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void stopDetect(){
        if(mSensorManager!=null) {
            mSensorManager.unregisterListener(mShakeDetector);
        }
    }

    public interface OnShakeListener {

        /**
         * Called when shake gesture is detected.
         */
        void onShake(int count);
    }


    public class ShakeDetector implements SensorEventListener {

        private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F; //2.7
        private static final int SHAKE_SLOP_TIME_MS = 500; //500
        private static final int SHAKE_COUNT_RESET_TIME_MS = 3000; //3000

        private OnShakeListener mListener;
        /**
         * Time of the last counted shake in wall-clock ms; it starts at 0, so the first shake is
         * never ignored and always resets the count.
         */
        private long mShakeTimestamp;
        private int mShakeCount;

        public void setOnShakeListener(OnShakeListener listener) {
            this.mListener = listener;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (mListener != null) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];


                float gX = x / SensorManager.GRAVITY_EARTH;
                float gY = y / SensorManager.GRAVITY_EARTH;
                float gZ = z / SensorManager.GRAVITY_EARTH;

                // gForce will be close to 1 when there is no movement.
                float gForce = (float)Math.sqrt(gX * gX + gY * gY + gZ * gZ);

                // Example: at rest the reading is near (0, 0, 9.81), giving a gForce near 1; the
                // combined acceleration must exceed about 26.5 m/s² to pass 2.7 g.
                if (gForce > SHAKE_THRESHOLD_GRAVITY) {
                    final long now = System.currentTimeMillis();
                    // ignore shake events too close to each other (500ms)
                    if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                        return;
                    }

                    // reset the shake count after 3 seconds of no shakes
                    if (mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
                        mShakeCount = 0;
                    }

                    // Ignored readings leave the timestamp alone, so the slop window runs from the
                    // last counted shake. Example: peaks at 0, 300, 800 and 4000 ms give counts 1,
                    // none, 2 and 1, since 800 + 3000 < 4000.
                    mShakeTimestamp = now;
                    mShakeCount++;

                    mListener.onShake(mShakeCount);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

}
