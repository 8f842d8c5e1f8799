/*
 * Loads typefaces from the app's assets and caches them by the name asked for. A lookup first
 * treats the name as an asset path, then tries fonts/<name>.otf, and returns null if both fail.
 */
package com.brisalio.component;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public abstract class AssetTypeface {
	
	protected static HashMap<String, Typeface> filename_to_typeface = new HashMap<String, Typeface>();   
	
    public static Typeface getTypeface(Context context, String filename) {
        Typeface result = filename_to_typeface.get(filename);
        if (result == null) {
        	try {
        		result = Typeface.createFromAsset(context.getAssets(), filename);
        	}
        	catch(RuntimeException e) {
	        	try {
	    			result = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s.otf", filename));
	        	}
	        	catch(RuntimeException e2) {
	        		result = null;
	        	}
        	}
	        // A failed load stores null, and the null check above treats that as a miss, so a
	        // missing font is tried again on every call.
	        filename_to_typeface.put(filename, result);
        }
        return result;
    }

    /**
     * Resolves a string resource to the font name, which then serves as the cache key.
     */
    public static Typeface getTypeface(Context context, int id_string_filename) {
    	String fn_typeface = context.getString(id_string_filename);
        return getTypeface(context, fn_typeface);
    }

}
