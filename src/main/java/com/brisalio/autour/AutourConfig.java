/*
 * Reads project settings from static fields of a separate project class through reflection,
 * caching each loaded class by name. Each getter passes a field name to one shared lookup and
 * casts the result, while a few settings are fixed values instead.
 */
package com.brisalio.autour;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * This class reads the project settings for the application.
 */
public class AutourConfig
{
	private static final String CLASS_PROJECT = "com.brisalio.autour.Project";
	private HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>();
	
	/**
	 * Loads the named class only on first use, then reads the field with a null receiver, so the
	 * field must be static; any failure is printed and yields null.
	 */
	protected Object staticValueFromClass(String classname, String prop)
	{
		Object obj = null;
		try
		{
			Class<?> objclass = classes.get(classname);
			if (objclass == null)
			{
				objclass = getClass().getClassLoader().loadClass(classname);
				classes.put(classname, objclass);
			}
			Field f = objclass.getDeclaredField(prop);
			obj = f.get(null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return obj;
	}
	
	public int getSplashOrientation(Context mainContext)
	{
		// Returns the same value for every context.
		return -1;
	}	

	public Boolean forceLanguageSelection()
	{
		// Nonzero means true; the field must hold an integer, since the result is unboxed.
		int result = (Integer)staticValueFromClass(CLASS_PROJECT, "FORCE_LANGUAGE_SELECTION");
		return (result != 0) ? Boolean.valueOf(true) : Boolean.valueOf(false);
	}
	
	public int[] getSplashResources()
	{
		return (int[])staticValueFromClass(CLASS_PROJECT, "SPLASH_RESOURCES");
	}
	
	public int[] getSplashDurations()
	{
		// Autour indexes this array by splash index, so it needs at least one entry per splash
		// resource.
		return (int[])staticValueFromClass(CLASS_PROJECT, "SPLASH_DURATIONS_MS");
	}

	public String getServerAddress()
	{
		return (String)staticValueFromClass(CLASS_PROJECT, "SERVER_ADDRESS");
	}
	
	public String getSiteIdentifier()
	{
		return (String)staticValueFromClass(CLASS_PROJECT, "SITE_IDENTIFIER");
	}
	
	public String[] getSupportedLanguages()
	{
		return (String[])staticValueFromClass(CLASS_PROJECT, "SUPPORTED_LANGUAGES");
	}
	
	public boolean flurryEnabled()
	{
		return ((Integer)staticValueFromClass(CLASS_PROJECT, "ENABLE_FLURRY")) != 0;
	}
	
	public String getFlurryApiKey()
	{
		return (String)staticValueFromClass(CLASS_PROJECT, "FLURRY_API_KEY");
	}
	
	public String getIAPPublicKey()
	{
		return (String)staticValueFromClass(CLASS_PROJECT, "GOOGLE_PLAY_IAP_PUBLIC_KEY");
	}
	
	public Boolean preserveDataForAllLanguages()
	{
		return false;
	}
	
	public String getDefaultLanguage()
	{
		return "en";
	}
}
