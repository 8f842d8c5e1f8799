package com.brisalio.autour.db;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The configuration information related to this application. */
public class ApplicationConfiguration extends VersionedModel
	{
	/** The link which contains the content of the home page. */
	public String home_link;
	/** The link which contains the content of the tablet home page. */
	public String home_link_tablet;
	/** The languages supported by the application. */
	public List<String> languages;

	/**
	 * Starts with an empty list so languages is non-null even before prop_load.
	 */
	public ApplicationConfiguration()
	{
		languages = new ArrayList<String>();
	}

	@Override
	public void prop_load(JSONObject info)
	{
		if (info == null) 
		{
			return;
		}
		
		super.prop_load(info);
		home_link = string_for_key(info, "home_link");
		home_link_tablet = string_for_key(info, "home_link_tablet");
		// Read from the "supported_languages" key; this replaces the initial list.
		languages = vector_string_for_key(info, "supported_languages");
	}
}
