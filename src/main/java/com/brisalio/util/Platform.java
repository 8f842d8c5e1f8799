/*
 * Static helpers that connect the app to the platform: date formatting and parsing with fixed
 * US-locale patterns, file access in the app's private storage under names where '/' becomes "__",
 * big-endian reads of integers and length-prefixed strings, message digests, app and device
 * identity, and display-unit conversions. Methods that reach storage, package info, configuration
 * or system services go through Autour, which must already return a context or config when they
 * are called. Each date method builds a new SimpleDateFormat, so no formatter instance is shared
 * between callers.
 */
package com.brisalio.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.brisalio.autour.Autour;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Platform
{
	private static final String iso8601Date = "yyyy-MM-dd";
	private static final String iso8601DateTime = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Returns a new, non-thread-safe ISO-8601 date-time formatter
	 */
	public static SimpleDateFormat dateTimeFormatter()
	{
		// Locale.US pins the format symbols, so output and parsing do not depend on the device's
		// default locale.
		return new SimpleDateFormat(iso8601DateTime, Locale.US);
	}
	
	public static SimpleDateFormat dateFormatter()
	{
		return new SimpleDateFormat(iso8601Date, Locale.US);
	}
	
	public static String dateToString(Date dt)	{
		// A formatter per call keeps concurrent callers from sharing SimpleDateFormat's mutable
		// parse state.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(iso8601DateTime, Locale.US);
		return dateFormatter.format(dt);
	}
	
	public static Date stringToDateTime(String dateStr) throws ParseException {
		SimpleDateFormat fmt = new SimpleDateFormat(iso8601DateTime, Locale.US);
		return fmt.parse(dateStr);
	}

	/**
	 * Parses an ISO-8601 compliant date-time
	 * Returns null if the conversion was unsuccessful
	 */
	public static Date stringToDateTimeOrNull(String dateStr) {
		Date date = null;
		try {
			// Any exception from parsing is swallowed, so callers only ever see a Date or null;
			// DateFormat.parse reads from the start and ignores trailing text after a match.
			date = dateTimeFormatter().parse(dateStr);
		} catch (Exception e) {
			//Unparsable; date is already null
		}
		return date;
	}
	
	/**
	 * Parses an ISO-8601 compliant date or date-time
	 * 
	 * Resulting time will be 12:00am if only a date was provided
	 * @param dateStr
	 * @return
	 */
	public static Date stringToDateOrNull(String dateStr) {
		Date date = null;
		try {
			// A full date-time string also parses here because the time part is trailing text; the
			// result is midnight in the default time zone.
			date = dateFormatter().parse(dateStr);
		} catch (Exception e) {
			//Unparsable; date is already null
		}
		return date;
	}
	
	public static long currentTick()
	{
		return System.currentTimeMillis();
	}
	
	public static long getCurrentTimeSeconds()
	{
		long time = System.currentTimeMillis();
		// Integer division truncates, dropping the milliseconds part.
		time = time / 1000L;
		return time;
	}
	public static long getCurrentTimeMillis()
	{
		long time = System.currentTimeMillis();
		return time;
	}
	
	public static long getFreeDiskSpace()
	{
		return Long.MAX_VALUE;
	}
	
	/**
	 * Each '/' becomes two underscores so the name has no path separator, which Context file
	 * methods reject; "a/b" becomes "a__b".
	 */
	private static String cleanFilename(String filename)
	{
		if (filename == null)
			return null;
		
		int src = 0;
		int dst = 0;
		int len = filename.length();
		// Twice the input length covers the worst case where every character is '/', as in "//"
		// becoming "____".
		char buf[] = new char[len * 2];

		while (src < len)
		{
			char tic = filename.charAt(src);

			if (tic == '/')
			{
				buf[dst++] = '_';
				buf[dst++] = '_';
			}
			else
			{
				buf[dst++] = tic;
			}

			src++;
		}
		
		return new String(buf, 0, dst);
	}
	
	public static FileOutputStream openFileOutput(String filename) throws java.io.FileNotFoundException
	{
		String cleanname = cleanFilename(filename);
		// MODE_PRIVATE creates the file, or truncates an existing one, in the app's private file
		// directory.
		FileOutputStream out = Autour.getAndroidApplication().openFileOutput(cleanname, Context.MODE_PRIVATE);
		return out;
	}
	
	public static FileInputStream openFileInput(String filename) throws java.io.FileNotFoundException
	{
		String cleanname = cleanFilename(filename);
		FileInputStream in = Autour.getAndroidApplication().openFileInput(cleanname);
		return in;
	}
	
	public static File getFile(String filename)
	{
		String cleanname = cleanFilename(filename);
		File file = Autour.getAndroidApplication().getFileStreamPath(cleanname);
		return file;
	}
	
	public static boolean fileExists(String filename)
	{
		boolean ok = false;
		try
		{
			File file = getFile(filename);
			// Failures, including a missing application context, report false rather than
			// throwing.
			if (file != null)
				ok = file.exists();
		}
		catch (Exception e)
		{
		}
		return ok;
	}
	
	public static boolean deleteFile(String filename)
	{
		boolean ok = false;
		try
		{
			File file = getFile(filename);
			// A missing file and any exception both report false.
			if (file.exists())
				ok = file.delete();
		}
		catch (Exception e)
		{
		}
		return ok;
	}
	
	public static short readShort(DataInputStream in) throws IOException
	{
		byte b0 = in.readByte();
		byte b1 = in.readByte();
		// Masking with 0xff stops sign extension; bytes 0x12 0x34 give 0x1234, and 0xFF 0xFE give
		// -2.
		short value = (short) (((b0 & 0xff) << 8) | (b1 & 0xff));
		return value;
	}
	
	public static int readInt(DataInputStream in, byte buf[]) throws IOException
	{
		// buf must hold at least 4 bytes; readFully throws EOFException if the stream ends first,
		// and the bytes are combined big-endian.
		in.readFully(buf, 0, 4);
		
		byte b0 = buf[0];
		byte b1 = buf[1];
		byte b2 = buf[2];
		byte b3 = buf[3];
		int value = ((b0 & 0xff) << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
		return value;
	}
	
	public static long readLong(DataInputStream in, byte buf[]) throws IOException
	{
		// The long mask 0xffL makes shifts of 32 and more work on 64 bits; an int mask would have
		// its shift taken modulo 32.
		in.readFully(buf, 0, 8);
		
		byte b0 = buf[0];
		byte b1 = buf[1];
		byte b2 = buf[2];
		byte b3 = buf[3];
		byte b4 = buf[4];
		byte b5 = buf[5];
		byte b6 = buf[6];
		byte b7 = buf[7];
		long value = ((b0 & 0xffL) << 56) | ((b1 & 0xffL) << 48) | ((b2 & 0xffL) << 40) | ((b3 & 0xffL) << 32) |
				((b4 & 0xffL) << 24) | ((b5 & 0xffL) << 16) | ((b6 & 0xffL) << 8) | (b7 & 0xffL);
		return value;
	}
	
	public static String readString(DataInputStream in) throws IOException
	{
		String s;
		// The two-byte length prefix limits strings to 32767 bytes; a negative length is rejected.
		short len = in.readShort();
		
		if (len < 0)
		{
			throw new IOException();
		}
		
		byte b[] = new byte[len];
		
		int done = 0;
		
		// read may return fewer bytes than asked, so it loops until full or the stream ends; a
		// short stream then fails the length check.
		while (done < b.length)
		{
			int r = in.read(b, done, b.length - done);
			if (r <= 0)
				break;
			done += r;
		}
		
		if (done != b.length)
		{
			throw new IOException();
		}
		
		// Bytes are decoded with the platform default charset.
		s = new String(b);
		
		return s;
	}

	public static byte[] md5(byte[] data)
	{
		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			// Java platforms must provide MD5 and SHA-1, so the checked exception is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
		
		return digest.digest(data);
	}
	
	public static byte[] sha1(byte[] data)
	{
		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
		
		return digest.digest(data);
	}

	public static String getApplicationVersion()
	{
		String ver = "";
		try
		{
			Context context = Autour.getAndroidApplication();
			// Flags 0 ask only for basic package info; if the package is not found the method
			// returns the empty string.
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			ver = pinfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Debug.print("couldn't find manifest packageinfo: " + e.getMessage());
		}
		return ver;
	}
	
	public static String getApplicationRevision()
	{
		return "";
	}
	
	public static String getApplicationConfiguration()
	{
		return "";
	}

	public static String getApplicationDate()
	{
		return "";
	}
	
	/**
	 * Returns the site identifier from the application configuration.
	 * @return
	 */
	public static String getApplicationID()
	{
		return Autour.getConfig().getSiteIdentifier();
	}
	
	/**
	 * Returns the language code of the device's default locale.
	 * @return
	 */
	public static String getDeviceLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * Returns the fall-back language to use in case the device language is not supported.
	 * @return
	 */
	public static String getDefaultLanguage()
	{
		return Autour.getConfig().getDefaultLanguage();
	}
	
	/**
	 * Returns true if the given language is one of the configured supported languages.
	 * @return
	 */
	public static boolean isLanguageSupported(String language)
	{
		// language must be non-null, and the match is exact and case-sensitive, so "EN" does not
		// match "en".
		for (String l : Autour.getConfig().getSupportedLanguages())
			if (language.equals(l))
				return true;
		
		return false;
	}
	
	private static String getIMEI()
	{
		TelephonyManager tm = (TelephonyManager) Autour.getAndroidApplication().getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		return imei;
	}
	
	public static String getDeviceID()
	{
		String deviceID;
		
		// emulator builds report one of these product names
		
		if ("google_sdk".equals(android.os.Build.PRODUCT))
		{
			deviceID = "android-simulator";
		}
		else if ("sdk".equals(android.os.Build.PRODUCT))
		{
			deviceID = "android-simulator";
		}
		else if ("google_sdk_x86".equals(android.os.Build.PRODUCT))
		{
			deviceID = "android-simulator";
		}
		else if ("sdk_x86".equals(android.os.Build.PRODUCT))
		{
			deviceID = "android-simulator";
		}
		else
		{
			String imei = getIMEI();
			if (imei != null)
				deviceID = "android-imei-" + imei;
			else
				deviceID = "android-id-" + Settings.Secure.getString(Autour.getAndroidApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		
		return deviceID;
	}
	

	public static String getDeviceMacAddress()
	{
		// This uses the activity context, unlike the other lookups, which use the application
		// context.
		WifiManager wimanager = (WifiManager) Autour.getActivityContext().getSystemService(Context.WIFI_SERVICE);
		String macAddress = wimanager.getConnectionInfo().getMacAddress();
		return macAddress;
	}
	
	/**
	 * given density independent pixels, returns the pixels
	 */
	@Deprecated
	public static int diPixels(int dp, Context context) {
		// applyDimension returns a float and the cast truncates; 10dp at density 1.33 gives 13.3
		// and so 13.
		int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
		return value;
	}
	
	/**
	 * given density independent pixels, returns the pixels
	 */
	public static int pxFromDp(int dp, Context context) {
		int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
		return value;
	}

	/**
	 * given scalable pixels(--scaleable with user preference--), return the pixels
	 */
	public static int pxFromSp(int sp, Context context) {
		// Besides screen density, the sp unit also scales with the user's font-size setting.
		int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
		return value;
	}
	
	/**
	 * @return true if the display diagonal is physically larger than 6", otherwise, returns false
	 */
	public static boolean isTabletDevice(Context context) {

		DisplayMetrics densityMetrics = context.getResources().getDisplayMetrics();
		// densityDpi is used for both axes; a 1080x1920 screen at 480 dpi gives 2.25 by 4 inches,
		// a diagonal near 4.59, so not a tablet.
		final float widthInches = (float)densityMetrics.widthPixels / densityMetrics.densityDpi;
		final float heightInches = (float)densityMetrics.heightPixels / densityMetrics.densityDpi;
		final double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
		final double diagonalCutoff = 6.0;	//inches
		return (diagonalInches > diagonalCutoff);
		
	}

	/**
	 * High density device = a DPI of 320 (120 is low and 160 is medium)
	 */
	public static boolean isHighDensityDevice(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The bound is inclusive, so 320 dpi and any higher density count as high.
		return metrics.densityDpi >= 320;
	}
	
	/**
	 * Gets the name under which the file is stored on disk.
	 * @param filename Filename on manifest
	 * @return The filename with each '/' replaced by "__", or null if null was passed in
	 */
	public static String getFilePathOnDisk(String filename)
	{
		return cleanFilename(filename);
	}
	
}
