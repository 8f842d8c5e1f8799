package com.brisalio.component;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Fuses the accelerometer and magnetic field into the device's orientation, with the gyroscope,
 * where there is one, turning it between their readings (a complementary filter). The delegate gets
 * {azimuth, pitch, roll} in radians, as SensorManager.getOrientation() gives them.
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
		float[] matrix = new float[9];
		if (!hasAccel || !hasMagnet || !SensorManager.getRotationMatrix(matrix, null, accel, magnet)) {
			return;
		}
		float[] measured = SensorManager.getOrientation(matrix, new float[3]);
		float[] fused = measured;
		if (fusedMatrix != null && tsGyro != 0) {
			float[] turned = SensorManager.getOrientation(fusedMatrix, new float[3]);
			fused = new float[3];
			for (int i = 0; i < 3; i++) {
				// Blend along the shorter way round the circle
				double diff = Math.IEEEremainder(measured[i] - turned[i], 2 * Math.PI);
				fused[i] = (float) Math.IEEEremainder(turned[i] + (1 - GYRO_WEIGHT) * diff, 2 * Math.PI);
			}
			matrix = matrixFromOrientation(fused);
		}
		fusedMatrix = matrix;
		delegate.onOrientationUpdate(fused);
	}

	/** Compass bearing of the camera's view (the back of the device) in degrees, 0..360. */
	public double calculateHeading(float[] fusedOrientation) {
		float[] m = matrixFromOrientation(fusedOrientation);
		double heading = Math.toDegrees(Math.atan2(-m[2], -m[5]));
		return heading < 0 ? heading + 360.0 : heading;
	}

	/** Degrees the camera's view points above the horizon, -90..90. */
	public double calculateVerticalTilt(float[] fusedOrientation) {
		float[] m = matrixFromOrientation(fusedOrientation);
		return Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, -m[8]))));
	}

	/** The rotation matrix that SensorManager.getOrientation() turns into these angles. */
	private static float[] matrixFromOrientation(float[] o) {
		double sa = Math.sin(o[0]), ca = Math.cos(o[0]);
		double sp = Math.sin(o[1]), cp = Math.cos(o[1]);
		double sr = Math.sin(o[2]), cr = Math.cos(o[2]);
		return new float[] {
				(float) (ca * cr - sa * sp * sr), (float) (sa * cp), (float) (ca * sr + sa * sp * cr),
				(float) (-sa * cr - ca * sp * sr), (float) (ca * cp), (float) (-sa * sr + ca * sp * cr),
				(float) (-cp * sr), (float) -sp, (float) (cp * cr) };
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
