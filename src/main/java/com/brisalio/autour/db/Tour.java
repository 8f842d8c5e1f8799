package com.brisalio.autour.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tour made of localized texts and an ordered list of stop ids.
 */
public class Tour extends VersionedModel {

	// Map of locale identifiers to locale-specific details about this tour.
	public Map<String,TourByLanguage> i18n = new HashMap<String,TourByLanguage>();
	
	// Ids of the stops in this tour.
	public List<Long> stops = new ArrayList<Long>();             

	@JsonProperty(value = "image_id")
	public long imageId;

	@JsonProperty(value = "secondary_image_id")
	public long secondaryImageId;

	public static class TourByLanguage {
		TourByLanguage() {}
		public String title       = ""; // The i18n title.
		public String subtitle    = ""; // The i18n subtitle.
		public String description = ""; // The i18n description of the tour.
	}
	
	/**
	 * Null input is ignored. Locales and stops are appended to the existing i18n and stops without
	 * clearing them first.
	 */
	@Override
	public void prop_load(JSONObject properties) 
	{
		if (properties != null) {
			super.prop_load(properties);

			// i18n localized content
			JSONObject     i18n_ref = this.map_object_for_key(properties, "i18n");

			Iterator<String> it = i18n_ref.keys();
			// Each locale is read in its own try, so a JSONException in one locale skips only
			// that locale.
			while (it.hasNext()) {
				String        key             = it.next();
				try {
				JSONObject localetour_ref = i18n_ref.getJSONObject(key);

                TourByLanguage localeTour = new TourByLanguage();
                localeTour.title                     = this.string_for_key (localetour_ref,"title");
                localeTour.subtitle                  = this.string_for_key (localetour_ref,"subtitle");
                localeTour.description               = this.string_for_key (localetour_ref,"description");
                this.i18n.put(key, localeTour);
				}
				catch (JSONException je) {}
			}
			JSONArray stops_ref = this.list_object_for_key(properties, "stops");
			for (int i = 0; i < stops_ref.length(); i++) {
				this.stops.add(Long.valueOf(long_for_index(stops_ref, i)));
			}
			// Long.parseLong throws NumberFormatException for any other non-numeric text, and
			// nothing here catches it.
			String strId = this.string_for_key (properties, "image_id");
			// A missing image id comes back as the string "null".
			this.imageId = !strId.equals("null") ? Long.parseLong(strId) : 0;
			this.secondaryImageId = this.int64_for_key (properties, "secondary_image_id");
		}


	}

	/**
	 * Stops are written in list order. On a JSONException, whatever was written so far is
	 * returned.
	 */
	@Override
	public JSONObject prop_save(boolean deep_copy) {
		JSONObject p  = super.prop_save(deep_copy);
		
		try {
			// properties
	
			JSONObject _i18n = new JSONObject();
			for (Map.Entry<String, TourByLanguage> e : i18n.entrySet()) {
				JSONObject temp = new JSONObject();
				temp.put("title", e.getValue().title);
				temp.put("subtitle", e.getValue().subtitle);
				temp.put("description", e.getValue().description);
				_i18n.put(e.getKey(), temp);
			}
			p.put("i18n",  _i18n);
			JSONArray _stops = new JSONArray();
			for (int i = 0;i < this.stops.size(); i++)
				_stops.put(this.stops.get(i));
			p.put("stops",  _stops);
			p.put("image_id", this.imageId);
			p.put("secondary_image_id", this.secondaryImageId);
			return p;
		}
		catch (JSONException e) {}
		return p;
	}

	@Override
	public JSONObject prop_save() {
		return this.prop_save(true);
	}
}
