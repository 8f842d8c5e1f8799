package com.brisalio.util;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;

import com.brisalio.autour.db.Datastore;

/**
 * Parsing and text helpers for values that come from query strings and content. A missing
 * (null) or malformed number parses as 0, except hextoi, whose callers catch the
 * NumberFormatException.
 */
public class Util
{
	/**
	 * Parses a hexadecimal colour or number such as "ff8800", "#ff8800" or "0xff8800".
	 */
	public static int hextoi(String hex) throws NumberFormatException
	{
		if (hex == null)
			throw new NumberFormatException("null");
		String digits = hex.trim();
		if (digits.startsWith("#"))
			digits = digits.substring(1);
		else if (digits.startsWith("0x") || digits.startsWith("0X"))
			digits = digits.substring(2);
		return (int)Long.parseLong(digits, 16);
	}

	/**
	 * As hextoi, but a missing or malformed value gives 0.
	 */
	public static int parseHex(String hex)
	{
		try {
			return hextoi(hex);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static int parseInt32(String value)
	{
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static long parseInt64(String value)
	{
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static float parseFloat(String value)
	{
		try {
			return Float.parseFloat(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * "Café" gives "Cafe": letters are decomposed and their combining marks dropped.
	 */
	public static String removeAccents(String text)
	{
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	/**
	 * The entry of a language-keyed map for the content language, or null when it has none.
	 */
	public static <T> T byLanguage(Map<String, T> byLanguage)
	{
		return byLanguage == null ? null : byLanguage.get(Datastore.get_language());
	}

	/**
	 * The language's name in that language, first letter capitalised: "fr" gives "Français".
	 */
	public static String getLocalizedLanguage(Locale locale)
	{
		String name = locale.getDisplayLanguage(locale);
		if (name.length() == 0)
			return locale.getLanguage();
		return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
	}
}
