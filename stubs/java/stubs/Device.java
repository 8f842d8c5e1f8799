package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Stand-in for the device's position under Robolectric, used by the controls library's example
 * (stubs.LibraryExample): gives the device an accelerometer and a magnetometer, then holds it
 * upright at a place, its back facing a compass heading, as the sensors and the location
 * provider would report it.
 */
public class Device
{
	/** Adds the sensors; call before the activity that listens to them resumes. */
	public static void install()
	{
		ShadowSensorManager sensors = shadowOf(sensorManager());
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD })
			if (sensorManager().getDefaultSensor(type) == null)
				sensors.addSensor(ShadowSensor.newInstance(type));
	}

	/** A fix at the place, then gravity and the earth's field as the upright device reads them. */
	public static void standAt(double latitude, double longitude, double headingDegrees)
	{
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		// Device axes: x to the right, y up, z out of the screen (toward the user, away from the
		// heading). The field points north and down: 20 uT north, 40 uT down.
		// The sensors report a stream, here ten readings 20 ms apart (the listeners may drop
		// readings that come too close).
		double h = Math.toRadians(headingDegrees);
		for (int i = 0; i < 10; i++)
		{
			send(Sensor.TYPE_ACCELEROMETER, 0, SensorManager.GRAVITY_EARTH, 0);
			send(Sensor.TYPE_MAGNETIC_FIELD, (float) (-20 * Math.sin(h)), -40, (float) (-20 * Math.cos(h)));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static void send(int type, float x, float y, float z)
	{
		Sensor sensor = sensorManager().getDefaultSensor(type);
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(new float[] { x, y, z }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	private static SensorManager sensorManager()
	{
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}
}
