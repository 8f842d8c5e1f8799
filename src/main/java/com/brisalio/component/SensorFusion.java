package com.brisalio.component;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Fuses the accelerometer and magnetic field into the device's orientation, with the gyroscope,
 * where there is one, turning it between their readings (a complementary filter). The delegate gets
 * the fused rotation matrix, device to world (east, north, up), as SensorManager.getRotationMatrix()
 * gives it: 9 values, row by row. Unlike azimuth, pitch and roll, it keeps the heading of a device
 * held upright.
 * Call onPause() and onResume() from Activity methods.
 */
public class SensorFusion implements SensorEventListener {
	public interface Delegate {
		void onOrientationUpdate(float[] fusedOrientation);
	}

	// Share of the gyroscope's turned orientation in each fused reading
	private static final float GYRO_WEIGHT = 0.98f;
	private static final float NS2S = 1.0f / 1000000000.0f;

	private final SensorManager sensorManager;
	private final Delegate delegate;
	private final float[] accel = new float[3];
	private final float[] magnet = new float[3];
	private boolean hasAccel, hasMagnet;
	private float[] fusedMatrix = null;
	private long tsGyro = 0;

	public SensorFusion(Context context, Delegate delegate) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.delegate = delegate;
	}

	public boolean areSensorsSupported(boolean requireGyroscope) {
		return sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
				&& sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
				&& (!requireGyroscope || sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null);
	}

	public void onResume() {
		hasAccel = hasMagnet = false;
		fusedMatrix = null;
		tsGyro = 0;
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE }) {
			Sensor sensor = sensorManager.getDefaultSensor(type);
			if (sensor != null) {
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}

	public void onPause() {
		sensorManager.unregisterListener(this);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		int type = event.sensor.getType();
		if (type == Sensor.TYPE_GYROSCOPE) {
			if (fusedMatrix != null && tsGyro != 0) {
				// Rotation over the interval, from the angular speed about each device axis
				float dt = (event.timestamp - tsGyro) * NS2S;
				float[] delta = new float[3];
				for (int i = 0; i < 3; i++) {
					delta[i] = event.values[i] * dt / 2;
				}
				float[] deltaMatrix = new float[9];
				SensorManager.getRotationMatrixFromVector(deltaMatrix, delta);
				fusedMatrix = multiply(fusedMatrix, deltaMatrix);
			}
			tsGyro = event.timestamp;
			return;
		}
		System.arraycopy(event.values, 0, type == Sensor.TYPE_ACCELEROMETER ? accel : magnet, 0, 3);
		hasAccel |= type == Sensor.TYPE_ACCELEROMETER;
		hasMagnet |= type == Sensor.TYPE_MAGNETIC_FIELD;
		float[] measured = new float[9];
		if (!hasAccel || !hasMagnet || !SensorManager.getRotationMatrix(measured, null, accel, magnet)) {
			return;
		}
		if (fusedMatrix != null && tsGyro != 0) {
			// Pull the turned orientation a little toward the measured one, then make it a
			// rotation again
			for (int i = 0; i < 9; i++) {
				measured[i] = GYRO_WEIGHT * fusedMatrix[i] + (1 - GYRO_WEIGHT) * measured[i];
			}
			orthonormalize(measured);
		}
		fusedMatrix = measured;
		delegate.onOrientationUpdate(measured.clone());
	}

	/** Compass bearing of the camera's view (out of the back of the device) in degrees, 0..360. */
	public double calculateHeading(float[] fusedOrientation) {
		double heading = Math.toDegrees(Math.atan2(-fusedOrientation[2], -fusedOrientation[5]));
		return heading < 0 ? heading + 360.0 : heading;
	}

	/** Degrees the camera's view points above the horizon, -90..90. */
	public double calculateVerticalTilt(float[] fusedOrientation) {
		return Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, -fusedOrientation[8]))));
	}

	/** Unit east and north rows at right angles, and up as their cross product. */
	private static void orthonormalize(float[] m) {
		normalize(m, 0);
		float dot = m[0] * m[3] + m[1] * m[4] + m[2] * m[5];
		for (int i = 0; i < 3; i++) {
			m[3 + i] -= dot * m[i];
		}
		normalize(m, 3);
		m[6] = m[1] * m[5] - m[2] * m[4];
		m[7] = m[2] * m[3] - m[0] * m[5];
		m[8] = m[0] * m[4] - m[1] * m[3];
	}

	private static void normalize(float[] m, int row) {
		float length = (float) Math.sqrt(m[row] * m[row] + m[row + 1] * m[row + 1] + m[row + 2] * m[row + 2]);
		for (int i = row; i < row + 3; i++) {
			m[i] /= length;
		}
	}

	private static float[] multiply(float[] a, float[] b) {
		float[] result = new float[9];
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				result[row * 3 + col] = a[row * 3] * b[col] + a[row * 3 + 1] * b[3 + col] + a[row * 3 + 2] * b[6 + col];
			}
		}
		return result;
	}
}
