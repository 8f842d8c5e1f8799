package com.brisalio.util;

/**
 * Standard Base64 (RFC 4648, with padding and no line breaks), for keys, signatures and images.
 */
public class Base64
{
	public static byte[] decode(String encoded)
	{
		return android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
	}

	public static byte[] encodeBytesToBytes(byte[] data)
	{
		return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}
}
