package com.brisalio.component;

import android.content.Context;
import android.location.Location;

/**
 * A class which manages sensors necessary to track a user's position and
 * orientation. Call onPause() and onResume() from Activity methods.
 */
public class ARTracker implements SensorFusion.Delegate, LocationUpdater.Delegate {
	// Altitude value which represents "ignore altitude"
    public static final double K_IGNORE_ALTITUDE = 0.0/0.0;
    /**
     * Equatorial Earth radius in meters, so every distance below comes out in meters.
     */
    private static final double RADIUS_EARTH = 6.378137E06;

    // Number of recent update durations used to space out delegate updates,
    // so that we do not flood the interface with too many requests
    private static final int K_TIME_HISTORY_SIZE = 10;
    /**
     * Camera field of view in degrees. In portrait the two values swap axes; see xFromDegreeOffset
     * and yFromDegreeOffset.
     */
    private static final double FOV_HORIZ = 55.7;
    private static final double FOV_VERT = 43.2;
    private SensorFusion sensor;
    private LocationUpdater locationUpdater;
    private boolean portrait;
    
    
    private double degreeVerticalTilt;
    private double heading;
    
    /**
     * Interval in nanoseconds over which a new fix blends in from the previous position.
     */
    private long nsTransitionLocation = 1000000000L; // 1 second
    private Location locationOld;
    private Location locationNew;
    private long tsLocationUpdate;
    
    private Delegate delegate = null;
    
    private long[] updateTimeHistory = new long[K_TIME_HISTORY_SIZE];
    private int historySize = 0;
    private int historyIndex = 0;
    private long tsUpdate = 0;
    
    public interface Delegate {
        void onARUpdate(ARTracker tracker);
    }
    
    public ARTracker(Context context, boolean portrait) {
        sensor = new SensorFusion(context, this);
        locationUpdater = new LocationUpdater(context, this);
        this.portrait = portrait;
    }
    
    /**
     * Determine if our requisite sensors are supported.
     */
    public boolean isARSupported() {
        return sensor.areSensorsSupported(false) && locationUpdater.isLocationSupported();
    }
    
    public void onPause() {
    	sensor.onPause();
    	locationUpdater.onPause();
    }
    
    public void onResume() {
    	sensor.onResume();
    	// Dropping locationOld makes the next fix start its transition from the last fix received,
    	// not from a value left mid-transition before the pause.
    	synchronized(this) {
    		locationOld = null;
    	}
    	locationUpdater.onResume();
    }
    
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }
    
    public void setSecondsTransitionLocation(double seconds) {
    	nsTransitionLocation = (long)(seconds * 1000.0 * 1000000.0);
    }
    

    /**
     * Moves linearly from oldVal to newVal over dtsComplete ns starting at tsOld, and returns
     * newVal once that time has passed. When minVal != maxVal the range wraps and the shorter way
     * round is taken. For example, 170 to -170 in -180..180 gives diff 20, not -340, and halfway
     * yields 180. Passing equal bounds turns off wrapping.
     */
    private static double lerp(double oldVal, double newVal, double minVal, double maxVal, long tsOld, long dtsComplete) {
    	long tsNew = tsOld + dtsComplete;
    	long now = System.nanoTime();
    	if (now < tsNew) {
    		double diff = (newVal - oldVal);
    		if (minVal != maxVal && Math.abs(diff) > (maxVal - minVal)/2) {
    			if (diff < 0) {
    				diff = (maxVal - oldVal) + (newVal - minVal);
    			}
    			else {
    				diff = -((oldVal - minVal) + (maxVal - newVal));
    			}
    		}
    		double pctTransitionDone = ((double)(now - tsOld)) / (tsNew - tsOld);
    		double delta = diff * pctTransitionDone;
    		double result = oldVal + delta;
    		if (minVal != maxVal) {
    			if (result > maxVal) {
    				result -= (maxVal - minVal);
    			}
    			else if (result < minVal) {
    				result += (maxVal - minVal);
    			}
    		}
    		newVal = result;
    	}
    	return newVal;
    }
    
    
    /**
     * Call only when hasLocation() is true, because locationNew is dereferenced without a null
     * check.
     */
    public synchronized double getCurrentLatitude() { 
        if (locationOld == null) {
        	return locationNew.getLatitude();
        }
        else {
        	return lerp(locationOld.getLatitude(), locationNew.getLatitude(), -180, 180, tsLocationUpdate, nsTransitionLocation);
        }
    }
    
    public synchronized double getCurrentLongitude() { 
        if (locationOld == null) {
        	return locationNew.getLongitude();
        }
        else {
        	return lerp(locationOld.getLongitude(), locationNew.getLongitude(), -180, 180, tsLocationUpdate, nsTransitionLocation);
        }
    }
    
    public synchronized double getCurrentAltitude() { 
        if (locationOld == null) {
        	return locationNew.getAltitude();
        }
        else {
        	return lerp(locationOld.getAltitude(), locationNew.getAltitude(), 0, 0, tsLocationUpdate, nsTransitionLocation);
        }
    }
    
    public synchronized boolean hasLocation() { return locationNew != null; }
    
    public synchronized double getCurrentHeading() { return heading; }
    
    public synchronized double getDegreeVerticalTilt() { return degreeVerticalTilt; }
    
    public synchronized boolean shouldUseAltitude() {
        if (locationNew != null && locationNew.hasAltitude())
            return true;
        return false;
    }
    
    /**
     * Signed difference normalised to -180..180. For example, center 350 and offset 10 gives -340,
     * which becomes 20.
     */
    private static double diffDegrees(double degreeCenter, double degreeOffset) {
        double degree = degreeOffset - degreeCenter;
    	while (Math.abs(degree) > 180.0) {
        	if (degree < 0)
        		degree += 360.0;
        	else
        		degree -= 360.0;
        }
    	return degree;
    }
    
    private static double degreeToRad(double degree) {
    	return degree/180.0 * Math.PI;
    }
    
    private static double radToDegree(double rad) {
    	return 180.0*rad/Math.PI;
    }
    
    /**
     * Returns the central angle in radians, or infinity when there is no fix or the coordinate has
     * NaN parts.
     */
    public double radAngularDistanceToCoordinate(GeoUtil.Coordinate coordinate) {
    	if (!hasLocation() || !coordinate.isValid()) {
    		return Double.POSITIVE_INFINITY;
    	}
    	// use haversine formula
    	double dLat = degreeToRad(diffDegrees(getCurrentLatitude(), coordinate.latitude));
    	double dLon = degreeToRad(diffDegrees(getCurrentLongitude(), coordinate.longitude));
    	
    	double a = Math.pow(Math.sin(dLat/2),2) + Math.pow(Math.sin(dLon/2),2) * Math.cos(degreeToRad(getCurrentLatitude())) *  Math.cos(degreeToRad(coordinate.latitude));
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		return c;
    }
    
    /**
     * Straight-line distance in meters between the two points at Earth radius plus altitude. With
     * a NaN poiAltitude or no device altitude, both points sit at the same radius.
     */
    public double distanceToCoordinate(GeoUtil.Coordinate coordinate, double poiAltitude) {
    	if (!hasLocation() || !coordinate.isValid()) {
    		return Double.POSITIVE_INFINITY;
    	}

    	double c = radAngularDistanceToCoordinate(coordinate);
    	
    	double a;
        double b;
        
        if (!Double.isNaN(poiAltitude) && shouldUseAltitude()) {
        	a = RADIUS_EARTH + poiAltitude;
        	b = RADIUS_EARTH + getCurrentAltitude();
        } else {
            a = RADIUS_EARTH;
            b = RADIUS_EARTH;
        }
		// side cosine rule
		return Math.sqrt(a*a + b*b - 2*a*b*Math.cos(c));
    	
    }
    
    /**
     * -1 means no bearing; otherwise the result is a rhumb bearing in 0..360.
     */
    public double bearingTowardsCoordinate(GeoUtil.Coordinate coordDst) {
    	if (!hasLocation() || !coordDst.isValid()) {
    		return -1.0;
    	}
    	GeoUtil.Coordinate coordSrc = new GeoUtil.Coordinate(getCurrentLatitude(), getCurrentLongitude());
    	return coordSrc.bearingToCoordinateRhumb(coordDst);
    }
    
    /**
     * 
     * @param coordinate
     * The coordinate of the place
     * @return horizontal difference between ARTracker's direction and the coordinate
     * If the angle is between the field of view, the value returned will be between -FOV/2 .. FOV/2.
     * Otherwise, the value returned will be between -180 .. 180
     */
    public double horizontalDegreeOffset(GeoUtil.Coordinate coordinate) {
        double bearingSrc = getCurrentHeading();
        // A negative or NaN heading means there is no usable heading
    	if (!(bearingSrc >= 0) || !hasLocation() || !coordinate.isValid()) {
    		// 180 is the offset maxX maps to, so the place lands at the far edge.
    		return 180;
    	}
    	double bearingDst = bearingTowardsCoordinate(coordinate);
    	
    	double diff = diffDegrees(bearingSrc, bearingDst);
    	return diff;
    }
    
    public double verticalDegreeOffset(GeoUtil.Coordinate coordinate, double poiAltitude) {
        if (!hasLocation() || !coordinate.isValid()) {
            // 90 is the offset maxY maps to.
            return 90;
        }
        double degreeGceDifference = 0.0;
        if (!Double.isNaN(poiAltitude) && shouldUseAltitude()) {
	        double a = RADIUS_EARTH + poiAltitude;
	        double b = RADIUS_EARTH + getCurrentAltitude();
	        double c = distanceToCoordinate(coordinate, poiAltitude);
            // Angle at the user between the Earth's center and the place, from the cosine rule,
            // measured against the horizon
            degreeGceDifference = diffDegrees(90, radToDegree( Math.acos ((b*b + c*c - a*a)/(2*b*c)) ));
        }
        
        // And now we see how off we are from the gravitational center
        double degree_vert_diff = diffDegrees(degreeGceDifference, getDegreeVerticalTilt());
        return degree_vert_diff;
    }
    
    /**
     * Linear mapping where offset 0 is the viewport centre. For example, viewport 1000 and fov 50
     * give 20 px per degree, so offset 5 maps to 600.
     */
    public double screenPosFromDegreeOffset(double fov, double degreeOffset, int viewportSize) {
    	double points_per_degree = viewportSize/fov;
    	return viewportSize/2 + points_per_degree*degreeOffset;
    }
    
    public double xFromDegreeOffset(double degreeOffset, int viewportWidth) {
    	// In portrait the screen width spans the camera's vertical field of view.
    	double fov = portrait ? FOV_VERT : FOV_HORIZ;
    	return screenPosFromDegreeOffset(fov, degreeOffset, viewportWidth);
    }
    
    /**
     * 
     * @param coordinate
     * The coordinate of the place we want to get the screen X position of
     * @param viewportWidth
     * The width of screen/viewport in points
     * @return The X position on the screen at which the place should be displayed
     */
    public double screenX(GeoUtil.Coordinate coordinate, int viewportWidth) {
    	double degreeOffset = horizontalDegreeOffset(coordinate);
        return xFromDegreeOffset(degreeOffset, viewportWidth);
    }
    
    public double maxX(int viewportWidth) {
    	return xFromDegreeOffset(180, viewportWidth);
    }
    
    public double yFromDegreeOffset(double degreeOffset, int viewportHeight) {
    	double fov = portrait ? FOV_HORIZ : FOV_VERT;
    	return screenPosFromDegreeOffset(fov, degreeOffset, viewportHeight);
    }
    
    /**
     * 
     * @param coordinate
     * The coordinate of the place we want to get the screen Y position of
     * @param viewportHeight
     * The height of screen/viewport in points
     * @return The Y position on the screen at which the place should be displayed
     */
    public double screenY(GeoUtil.Coordinate coordinate, double poiAltitude, int viewportHeight) {
    	double degreeOffset = verticalDegreeOffset(coordinate, poiAltitude);
        return yFromDegreeOffset(degreeOffset, viewportHeight);
    }
    
    public double maxY(int viewportHeight) {
    	return yFromDegreeOffset(90, viewportHeight);
    }
    
    /**
     * Scale factor for an image of heightImage px so that it covers heightCoordinate meters at the
     * place's distance.
     */
    public double screenImageScale(GeoUtil.Coordinate coord, double poiAltitude, double heightCoordinate, int heightImage, int heightScreen) {
    	double fov = portrait ? FOV_HORIZ : FOV_VERT;
    	double distance = distanceToCoordinate(coord, poiAltitude);
    	
    	fov = fov/180 * Math.PI;
    	
    	// Height in meters covered by the camera's field of view at this distance
    	double heightCamera = Math.sin(fov) / (Math.sin((Math.PI - fov)/2) / distance);
    	double dy = heightCoordinate / heightCamera * heightScreen;
    	double fraction = dy / (double)heightImage;
        
        return fraction;
    }
    
    /**
     * Fields are written under the lock. The delegate is called after the lock is released.
     */
    public void onOrientationUpdate(float[] fusedOrientation) {
    	synchronized(this) {
    		degreeVerticalTilt = sensor.calculateVerticalTilt(fusedOrientation);
    		heading = sensor.calculateHeading(fusedOrientation);
    	}
    	onUpdate();
    }
    
    public void onLocationUpdate(Location location) {
    	synchronized(this) {
    		// On the first fix locationNew is still null, so locationOld stays null and the
    		// getters return the new fix directly.
    		if (locationOld == null) {
    			locationOld = locationNew;
    		}
    		else {
        		// A fix arriving mid-transition restarts from the currently displayed position, so
        		// the marker does not jump.
        		Location locationOldUpdate = new Location(locationOld);
	    		locationOldUpdate.setLatitude(getCurrentLatitude());
	    		locationOldUpdate.setLongitude(getCurrentLongitude());
	    		locationOldUpdate.setAltitude(getCurrentAltitude());
	    		
	    		// Now attach the interpolated location being updated
	    		locationOld = locationOldUpdate;
    		}
    		
    		// Attach this new location right away
    		locationNew = new Location(location);
    		
    		// Applies the GeoUtil debug offset when DEBUG_LOCATION is set.
    		GeoUtil.Coordinate coord = GeoUtil.debugCoordinate(new GeoUtil.Coordinate(locationNew.getLatitude(), locationNew.getLongitude()));
    		locationNew.setLatitude(coord.latitude);
    		locationNew.setLongitude(coord.longitude);
    		
    		// Starts the interpolation clock for the getters.
    		tsLocationUpdate = System.nanoTime();
    	}
    	onUpdate();
    }
    
    /**
     * @return The minimum time in nanoseconds which we should allow between each update, based on 
     * how long recent updates took.
     */
    private long minTimeIntervalForUpdate() {
    	// Mean of the recorded delegate durations times 1.25; 0 until one has been recorded. For
    	// example, a mean of 8 ms gives 10 ms.
    	if (historySize != 0) {
	    	double sumTimeInterval = 0.0;
	    	for (int ihistory = 0; ihistory < historySize; ihistory++) {
	    		sumTimeInterval += updateTimeHistory[ihistory];
	    	}
	    	return (long)(sumTimeInterval/ historySize * 1.25);
    	}
    	else {
    		return 0L;
    	}
    }
    
    /**
     * Invoke the delegate callback. This is called whenever the sensors fire.
     */
    private void onUpdate() {
    	// Updates arriving sooner than the minimum interval after the last delivered one are
    	// dropped, not queued.
    	if (delegate != null) {
    		long tsNow = System.nanoTime();
    		long nsSinceLastUpdate = tsNow - tsUpdate;
    		if (nsSinceLastUpdate >= minTimeIntervalForUpdate()) {
    			delegate.onARUpdate(this);
    			tsUpdate = System.nanoTime();
    			// Only the delegate's own run time is recorded, not the gap between updates.
    			long delta = tsUpdate - tsNow;
    			// Ring buffer that keeps the last K_TIME_HISTORY_SIZE durations.
    			updateTimeHistory[historyIndex] = delta;
    			if (historySize < K_TIME_HISTORY_SIZE) {
    				historySize++;
    			}
    			historyIndex++;
    			if (historyIndex >= K_TIME_HISTORY_SIZE) {
    				historyIndex = 0;
    			}
    		}
    	}
    }
}
