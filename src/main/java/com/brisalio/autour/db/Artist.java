/*
 * Artist record on VersionedModel: name fields, plus per-language details in i18n keyed by a
 * string.
 */
package com.brisalio.autour.db;

import java.util.Map;

public class Artist extends VersionedModel 
{
	public String full_name;
	public String sort_name;
	public Map<String, ArtistByLanguage> i18n;
	
	public static class ArtistByLanguage
	{
		public String biography;
		public String nationality;
		public String datetext;
	}
}
