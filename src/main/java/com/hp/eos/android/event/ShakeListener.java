/*
 * Turns accelerometer samples into shake callbacks. A sample is kept only if it arrives at least
 * 70 ms after the last kept one. It is then compared with that sample: the length of the change
 * vector, divided by the elapsed milliseconds and scaled by 10000, must reach 3000. Registration
 * happens in the constructor, so samples may arrive before setOnShakeListener is called; until
 * then they only update the reference values.
 */
package com.hp.eos.android.event;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Detects a shake from the accelerometer: a change of acceleration above a threshold within a short
 * interval. Listening begins when it is made; stop() and start() pause and resume it.
 */
public class ShakeListener implements SensorEventListener {

	/** The smallest speed of change (acceleration units per second, scaled) that counts as a shake. */
	private static final int SPEED_THRESHOLD = 3000;

	/** Samples closer than this (ms) are not compared. */
	private static final int UPDATE_INTERVAL_TIME = 70;

	public interface OnShakeListener {
		void onShake();
	}

	private final Context context;

	private SensorManager sensorManager;

	private OnShakeListener onShakeListener;

	private float lastX;

	private float lastY;

	private float lastZ;

	private long lastUpdateTime;

	public ShakeListener(Context context) {
		this.context = context;
		start();
	}

	public void start() {
		// Fetched again on every start, so start after stop registers anew. Without the service or
		// an accelerometer nothing registers and no shake is ever reported.
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (sensor != null) {
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}

	public void stop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentUpdateTime = System.currentTimeMillis();
		// On the first sample lastUpdateTime is 0, so the interval is the whole epoch time and the
		// computed speed is near zero; that sample never fires a shake, it only sets the reference
		// values.
		long timeInterval = currentUpdateTime - lastUpdateTime;
		if (timeInterval < UPDATE_INTERVAL_TIME) {
			return;
		}
		// Only accepted samples move the reference time, so skipped samples don't shorten the next
		// interval.
		lastUpdateTime = currentUpdateTime;

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;
		lastX = x;
		lastY = y;
		lastZ = z;

		// Example: a change of (3, 4, 0) over 100 ms has length 5, and 5 / 100 * 10000 = 500,
		// below 3000. At the shortest allowed interval of 70 ms, a shake needs a change length of
		// at least 3000 * 70 / 10000 = 21.
		double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;
		if (speed >= SPEED_THRESHOLD && onShakeListener != null) {
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
