/*
 * Detects a double shake from accelerometer readings and reports it through OnShakeListener.
 * startShake and stopShake register and unregister this object with the SensorManager.
 * onSensorChanged keeps a small two-step state in shakeTime and lastTime: a strong reading after a
 * quiet spell arms it, and a second strong reading soon after fires the listener.
 */
package com.norletia.tggble.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * description：传感器工具实现摇一摇
 */
public final class SensorUtil implements SensorEventListener {

    /**
     * Threshold for the acceleration magnitude. isSensor compares squared values, so 15 becomes
     * 225 and no square root is needed; gravity alone, about 9.8, stays below it.
     */
    private static final int SENSOR_VALUE = 15;

    private boolean isRegister;
    private SensorManager sensorManager;
    private volatile int shakeTime = 0;
    private volatile long lastTime;
    private OnShakeListener onShakeListener;

    public SensorUtil(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnShakeListener(OnShakeListener onShakeListener) {
        this.onShakeListener = onShakeListener;
    }


    /**
     * Guarded by isRegister, so extra calls do nothing.
     */
    public void stopShake() {
        if (isRegister) {
            sensorManager.unregisterListener(this);
            isRegister = false;
        }
    }


    public boolean isRegister() {
        return isRegister;
    }

    public void startShake() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Nothing is registered on a device without an accelerometer, and a second start is
        // ignored while already registered.
        if (sensor != null && !isRegister) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            isRegister = true;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if (isSensor(sensorEvent)) {
                System.out.println("shakeTime== " + shakeTime + "  currentTimeMillis== " + System.currentTimeMillis() + "  lastTime == " + lastTime);
                // For example, with lastTime 0 a strong reading at t=5000 arms the counter;
                // another at t=5200 is 200 ms later, under 350, so onShake fires and the state
                // resets.
                if (shakeTime == 0 && System.currentTimeMillis() - lastTime > 2000) {
                    ++shakeTime;
                    lastTime = System.currentTimeMillis();
                } else if (shakeTime == 1 && System.currentTimeMillis() - lastTime < 350) {
                    if (onShakeListener != null) {
                        onShakeListener.onShake();
                    }
                    shakeTime = 0;
                    lastTime = System.currentTimeMillis();
                } else {
                    shakeTime = 0;
                    lastTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * 判断是否足够剧烈晃动
     */
    private boolean isSensor(SensorEvent sensorEvent) {
        float[] values = sensorEvent.values;

        float x = values[0];
        float y = values[1];
        float z = values[2];
        System.out.println("sensor value ==  " + x + " " + y + " " + z);
        // Squared length of the acceleration vector over the x, y and z values.
        double value = x * x + y * y + z * z;

        return value > SENSOR_VALUE * SENSOR_VALUE;

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public interface OnShakeListener {
        void onShake();
    }
}
