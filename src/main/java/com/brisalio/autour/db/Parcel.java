package com.brisalio.autour.db;

import java.util.Map;

/**
 * This class declares no prop_load or prop_save, so its fields keep their JSON key names.
 */
public class Parcel extends VersionedModel
{
	// encapsulate the variable contents by language here

    public static class ParcelByLanguage
    {
        public String title;
        public String description;
    }
	
    public Map<String, ParcelByLanguage> i18n; // dictionary by language to ParcelByLanguage
	
	// top-level, unlocalized props
	
	public long image;
	public long secondary_image;
	public String product_tag;
	public String google_play_product_id;
}
