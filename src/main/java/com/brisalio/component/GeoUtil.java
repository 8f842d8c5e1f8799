/*
 * Static geographic helpers. Coordinate holds a latitude and longitude in degrees and can project
 * itself with Mercator into meters or into pixels inside a bounding box, and give a rhumb-line
 * bearing to another coordinate. There is also angle normalization and a debugging shift that
 * moves coordinates relative to DEBUG_LOCATION.
 */
package com.brisalio.component;

import android.graphics.PointF;

public abstract class GeoUtil {
	
	// Equatorial radius of the Earth in meters
	public static final double RADIUS_EARTH = 6.378137E06;
	
	// Used for debugging: when set, coordinates are offset to this location
    public static Coordinate DEBUG_LOCATION = null;
    /**
     * Computed from the first coordinate passed to debugCoordinate while DEBUG_LOCATION is set,
     * then reused, so later positions keep their movement relative to that first one.
     */
    private static Coordinate coordinate_offset = null;

	
	public static class Coordinate {
		public final double latitude;
		public final double longitude;
		
		public Coordinate(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}
		
		public boolean isValid() {
			// NaN in either field marks a missing coordinate; infinite values still count as
			// valid.
			return !Double.isNaN(latitude) && !Double.isNaN(longitude);
		}
		
	    public double mercatorToMetersX() {
	        return degree_to_rad(longitude) * RADIUS_EARTH;
	    }

	    public double mercatorToMetersY() {
	        double theta = degree_to_rad(latitude);
	        // This equals R·ln(tan(π/4 + θ/2)): 0 at the equator, growing without bound toward the
	        // poles.
	        double result = RADIUS_EARTH * Math.log((Math.sin(theta) + 1) / Math.cos(theta));
	        return result;
	    }

	    /**
	     * The result is the fraction of the way from NW to SE in projected meters, scaled to
	     * pixels. North has the larger projected y, so for points between the corners both ydiff
	     * and mercyLength are negative and y grows downward from 0 at NW to heightPixels at SE.
	     */
	    public PointF mercatorToPixels(Coordinate coordNW, Coordinate coordSE, double widthPixels, double heightPixels) {
	    	double mercX = mercatorToMetersX();
	    	double mercY = mercatorToMetersY();
	    	
	    	double mercxNW = coordNW.mercatorToMetersX();
	    	double mercyNW = coordNW.mercatorToMetersY();
	    	double mercxSE = coordSE.mercatorToMetersX();
	    	double mercySE = coordSE.mercatorToMetersY();
	    	
	    	double mercxLength = mercxSE - mercxNW;
	    	double mercyLength = mercySE - mercyNW;
	    	
	    	double xdiff = mercX - mercxNW;
	    	double ydiff = mercY - mercyNW;
	    	
	    	double xpct = xdiff / mercxLength;
	    	double ypct = ydiff / mercyLength;
	    	
	    	return new PointF((float)(widthPixels * xpct), (float)(heightPixels * ypct));
	    }	    
	    
	    /**
	     * The straight-line distance in projected meters; this is not ground distance, because the
	     * projection stretches more at higher latitudes.
	     */
	    public double mercatorMetersDistance(GeoUtil.Coordinate coordOther) {
	        double xdiff = mercatorToMetersX() - coordOther.mercatorToMetersX();
	        double ydiff = mercatorToMetersY() - coordOther.mercatorToMetersY();
	        double dist = Math.sqrt(xdiff * xdiff + ydiff * ydiff);
	        return dist;
	    }
	    
    	/*
        Calculate the bearing to a coordinate assuming that
        the Earth does *not* have spherical geometry, but is more like some sort of simple 2D mercator projection
        */
        public double bearingToCoordinateRhumb(Coordinate coordDst) {
            double latSrc = degree_to_rad(latitude);
            double latDst = degree_to_rad(coordDst.latitude);
            double lonSrc = degree_to_rad(longitude);
            double lonDst = degree_to_rad(coordDst.longitude);
            double dLon = lonDst - lonSrc;
            // The difference in Mercator-stretched latitude, so the atan2 below measures the angle
            // of a straight line on the projected map.
            double dPhi = Math.log(Math.tan(latDst/2+Math.PI/4)/Math.tan(latSrc/2+Math.PI/4));

            // Takes the shorter way across the ±180° meridian: going from 170° to -170° gives
            // -340°, which becomes +20°.
            if (Math.abs(dLon) > Math.PI) {
                dLon = (dLon > 0 ? -(2*Math.PI-dLon) : (2*Math.PI+dLon));
            }

            double res = Math.atan2(dLon, dPhi);
            res = res * 180/Math.PI;
            // atan2 returns -180..180 with 0 north and 90 east; shifting by 360 and taking the
            // remainder gives 0..360, so -90 becomes 270.
            res = (360.0 + res) % 360;
            return res;
        }
	}
	
    /**
     * Signed angle from degreeCenter to degreeOffset, folded into -180..180 by whole turns: center
     * 350 and offset 10 give -340, which becomes 20.
     */
    public static double diff_degrees(double degreeCenter, double degreeOffset) {
        double degree = degreeOffset - degreeCenter;
        while (Math.abs(degree) > 180.0) {
            if (degree < 0)
                degree += 360;
            else            
                degree -= 360;
            
        }
        return degree;
    }
    
    public static double degree_to_rad(double degree) {
    	return degree / 180.0 * Math.PI;
    }
    
    public static double rad_to_degree(double theta) {
    	return 180.0 * theta/Math.PI;
    }
	
    /**
     * When DEBUG_LOCATION is null the input is returned unchanged.
     */
    public static Coordinate debugCoordinate(Coordinate coord) {
        // For debugging, we can offset the coordinate to match up with the debugging location
        if (DEBUG_LOCATION != null) {
            if (coordinate_offset == null) {
                coordinate_offset = new Coordinate(DEBUG_LOCATION.latitude - coord.latitude, DEBUG_LOCATION.longitude - coord.longitude);
            }
            
            coord = new Coordinate(coord.latitude + coordinate_offset.latitude, coord.longitude + coordinate_offset.longitude);            
        }
        return coord;
    }
}
