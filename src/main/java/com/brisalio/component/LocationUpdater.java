/*
 * Tracks the device position while resumed by listening to the network and GPS providers,
 * filtering each fix through loadLocation and copying the fixes it keeps into one stored Location
 * before telling the delegate. Calls to onResume and onPause must follow the host's lifecycle,
 * since onPause unregisters and detaches the listener.
 */
package com.brisalio.component;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationUpdater
{
	public interface Delegate
	{
		void onLocationUpdate(Location location);
	}
	
	/**
	 * Static, so the updater field is its only link to the outer object; that field is null while
	 * paused, which makes late callbacks no-ops.
	 */
	private static class AutourLocationListener implements LocationListener
	{
		LocationUpdater updater = null;
		
		public void onLocationChanged(Location location)
		{
			if(updater != null)
			{
				updater.loadLocation(location);
			}
		}

		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}
    }
	
	private Delegate delegate;
	private LocationManager locationManager;
	private AutourLocationListener locationListener;
	private Location location;
	private long locationTime;
	
	public LocationUpdater(Context context, Delegate delegate)
	{
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new AutourLocationListener();
		// Provider "null" marks "no fix yet" for hasLocation until set overwrites this instance in
		// place.
		location = new Location("null");
		this.delegate = delegate;
	}
	
	public boolean isLocationSupported()
	{
		return locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null && locationManager.getProvider(LocationManager.GPS_PROVIDER) != null;
	}
	
	public boolean hasLocation()
	{
		return !location.getProvider().equals("null");
	}
	
	/**
	 * Returns the same instance every time, and later fixes update it in place.
	 */
	public Location getLocation()
	{
		return location;
	}
	
	public void onResume()
	{
		onResume(10000);
	}
	
	/**
	 * Registers for each provider that exists with zero minimum distance, then seeds from the last
	 * GPS fix, falling back to the last network fix.
	 */
	public void onResume(int updateFrequencyMS)
	{
		locationListener.updater = this;
		
		if(locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null)
		{
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateFrequencyMS, 0, locationListener);
		}
		
		if(locationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
		{
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateFrequencyMS, 0, locationListener);
		}
		
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		if (location != null)
		{
			loadLocation(location);
		}
		else
		{
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			
			if (location != null)
			{
				loadLocation(location);
			}
		}
	}
	
	public void onPause()
	{
		locationManager.removeUpdates(locationListener);
		locationListener.updater = null;
	}

	private void loadLocation(Location location)
	{
		// Drops a fix only when it is a network fix and the stored one is a GPS fix less than five
		// minutes old; a network fix 2 minutes after a GPS fix is dropped, and one after 6 minutes
		// is kept.
		if (!hasLocation()
			|| (!LocationManager.NETWORK_PROVIDER.equals(location.getProvider())
				|| !LocationManager.GPS_PROVIDER.equals(this.location.getProvider()))
			|| (System.currentTimeMillis() - locationTime >= 5 * 60 * 1000))
		{
			// The stored copy changes, but the delegate below receives the incoming object.
			this.location.set(location);
			locationTime = System.currentTimeMillis();
			
			//fire the location update to our delegate
			delegate.onLocationUpdate(location);
		}
	}
}
