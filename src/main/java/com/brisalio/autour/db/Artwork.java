/*
 * Artwork record on VersionedModel: fields that do not vary by language sit on the class, while
 * titles, descriptions, images and other text are kept per language in i18n.
 */
package com.brisalio.autour.db;

import java.util.List;
import java.util.Map;

public class Artwork extends VersionedModel 
{
	public String artwork_type;
    public String accession;
    public boolean on_view;
    public String location;	
    /**
     * Artists are referenced by long values, not by Artist objects.
     */
    public List<Long> artists;

	public Map<String, ArtworkByLanguage> i18n;
	
	public static class ArtworkByLanguage
	{
		public String title;
		public String alt_title;
		public String datetext;
		public String edition;
		public List<ArtworkImage> images;
		public String copyright;
		public String size;
		public String collection;
		public String medium;
		public String description;
		public String origin;
		public String long_description;
	}
	
	public static class ArtworkImage
	{
		public long image_id;
		public String description;
		public long secondary_image_id;
	}
}
