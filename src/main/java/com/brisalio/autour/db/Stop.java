/*
 * Models a tour stop: a code, an image id, a location and an artwork id, plus content for each
 * language made of texts and an ordered list of media sections, each with custom fields and
 * images. prop_load walks the org.json tree level by level (language, then section, then image)
 * into the nested classes, and prop_save writes the same keys back out. Jackson reads and writes
 * the same nested classes through their JsonProperty names. prop_load also keeps the raw i18n
 * object, which getCustomField reads, so getCustomField needs prop_load to have run first.
 * Equality is by content, and ordering is by code and then by name.
 */
package com.brisalio.autour.db;

import com.brisalio.util.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stop extends VersionedModel implements Comparable<Stop> {

	// Media types of a section.
	public static final int TYPE_IMAGE = 0;
	/**
	 * These values, with TYPE_IMAGE, are the ones held in StopSectionByLanguage.type; prop_load
	 * reads that value as a 64-bit number and narrows it to int.
	 */
	public static final int TYPE_AUDIO = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_ANIMATION = 3;
	public static final int TYPE_ANNOTATED_IMAGE = 4;
	public static final int TYPE_TEXT = 5; 
	
	public String code = "";                //Library code representing artwork.
	/**
	 * Stored under the JSON key "image" for both Jackson and prop_load.
	 */
	@JsonProperty(value="image")
	public long  imageId;                      // The image associated with this tour stop. If there is no image, 0.
	public Map<String, StopByLanguage> i18n = new HashMap<>(); // language => localized stop content
	public String location = "";                // Where the artwork is physically located.
	/**
	 * Read from and written to the JSON key "artwork_id"; equals and hashCode both use it.
	 */
	public long artwork_id;

	/**
	 * The raw "i18n" object from the last prop_load. Fields that prop_load maps to nothing can
	 * still be read from it by key.
	 */
	private JSONObject i18n_ref;

	/**
	 * Looks up one language's raw entry and reads a field by its JSON key. If that language is
	 * absent, getJSONObject throws, the exception is swallowed, and the empty string set on the
	 * line below is returned.
	 */
	public String getCustomField(String languageCode,  String fieldName) {
		String result = "";
		try {
			JSONObject languageStopReference = i18n_ref.getJSONObject(languageCode);
			result = string_for_key(languageStopReference, fieldName);
		} catch (JSONException e) {}

		return result;
	}

	/**
	 * Extra values for one section. prop_load and prop_save move only int1, so after prop_load
	 * int2 stays 0 and the four strings stay null. equals still compares all six.
	 */
	public static class CustomFields {
		public int int1;
		public int int2;
		public String string1;
		public String string2;
		public String text1;
		public String text2;
        @Override
        public boolean equals(Object o) {
        	boolean result = false;
            if (o!=null && o instanceof CustomFields) {
                if (o == this) {
                    result = true;
                }
                else {
                	CustomFields oFields = (CustomFields)o;
                	// Each check stops the chain at the first differing field. The strings go
                	// through ObjectUtils.isEqual because they can be null here.
                	if (int1 != oFields.int1) {
						result = false;
					}
					else if (int2 != oFields.int2) {
						result = false;
					}
					else if (!ObjectUtils.isEqual(string1, oFields.string1)) {
						result = false;
					}
					else if (!ObjectUtils.isEqual(string2, oFields.string2)) {
						result = false;
					}
					else if (!ObjectUtils.isEqual(text1, oFields.text1)) {
						result = false;
					}
					else if (!ObjectUtils.isEqual(text2, oFields.text2)) {
						result = false;
					}
					else {
						result = true;
					}
                }
            }
            return result;
        }
	}

	/**
	 * The stop's content in one language. The Jackson names string1, string2, string3 and text1 on
	 * artist, provenance, period and credits match the keys prop_load and prop_save use, so both
	 * paths share one JSON layout.
	 */
	public static class StopByLanguage {
		StopByLanguage() {}
		public String    description = "";
		public String     subtitle = "";
		public String     title = "";                // The i18n title.
        @JsonProperty("string1")
		public String     artist = "";
        @JsonProperty("string2")
		public String     provenance = "";
        @JsonProperty("string3")
		public String     period = "";
        @JsonProperty("text1")
		public String     credits = "";

		public List<StopSectionByLanguage> sections = new ArrayList<StopSectionByLanguage>();
        /**
         * Compares all eight fields in order, including the sections list.
         */
        public boolean equals(Object o) {
            boolean result = false;
            if (o!=null && o instanceof StopByLanguage) {
                if (o == this) {
                    result = true;
                }
                else {
                    StopByLanguage oLocaleStop = (StopByLanguage)o;
                    if (!ObjectUtils.isEqual(description, oLocaleStop.description)) {
                        result = false;
                    }
                    else if (!ObjectUtils.isEqual(subtitle, oLocaleStop.subtitle)) {
                        result = false;
                    }
                    else if (!ObjectUtils.isEqual(title, oLocaleStop.title)) {
                        result = false;
                    }
                    else if (!ObjectUtils.isEqual(artist, oLocaleStop.artist)) {
						result = false;
					}
                    else if (!ObjectUtils.isEqual(provenance, oLocaleStop.provenance)) {
						result = false;
					}
                    else if (!ObjectUtils.isEqual(period, oLocaleStop.period)) {
						result = false;
					}
                    else if (!ObjectUtils.isEqual(credits, oLocaleStop.credits)) {
						result = false;
					}
					else if (!ObjectUtils.isEqual(sections, oLocaleStop.sections)) {
						result = false;
					}
                    else {
                        result = true;
                    }
                }
            }
            return result;
        }
    }

	/**
	 * One media section within a language. type holds one of the TYPE_ constants above.
	 */
	public static class StopSectionByLanguage {
		StopSectionByLanguage() {}
		public long      media = 0;
		public long      secondary_media;
		public String    description = "";
		public String     subtitle = "";
		public String     title = "";
		public int        type = 0;        // Media type.
		public CustomFields fields;
	/**
	 * Not read by prop_load, not written by prop_save, and not compared in equals.
	 */
	public List<StopSectionByLanguage_Reference> references;
		public List<StopSectionByLanguage_Images> images = new ArrayList<StopSectionByLanguage_Images>();
        /**
         * Compares every field except references; fields and images go through
         * ObjectUtils.isEqual.
         */
        public boolean equals(Object o) {
            boolean result = false;
            if (o!=null && o instanceof StopSectionByLanguage) {
                if (o == this) {
                    result = true;
                }
                else {
                    StopSectionByLanguage oSection = (StopSectionByLanguage)o;
                    if (media != oSection.media) {
                        result = false;
                    }
                    else if (secondary_media != oSection.secondary_media) {
                        result = false;
                    }
                    else if (!ObjectUtils.isEqual(description, oSection.description)) {
                        result = false;
                    }
                    else if (!ObjectUtils.isEqual(subtitle, oSection.subtitle)) {
                        result = false;
                    }
                    else if (!ObjectUtils.isEqual(title, oSection.title)) {
                        result = false;
                    }
                    else if (type != oSection.type) {
                        result = false;
                    }
                    else if (!ObjectUtils.isEqual(fields, oSection.fields)) {
                        result = false;
                    }
                    else if (!ObjectUtils.isEqual(images, oSection.images)) {
                        result = false;
                    }
                    else {
                        result = true;
                    }
                }
            }
            return result;
        }
	}
	/**
	 * One image of a section. The keys "id" and "secondary_id" map to image_id and thumbnail_id
	 * under Jackson and under prop_load and prop_save alike.
	 */
	public static class StopSectionByLanguage_Images {
		StopSectionByLanguage_Images() {}
		public String description = "";
		@JsonProperty("id")
		public long image_id = 0;
		@JsonProperty("secondary_id")
		public long thumbnail_id = 0;
		public String subtitle = "";
		public String time = "";
		public String title = "";
        public boolean equals(Object o) {
            boolean result = false;
            if (o!=null && o instanceof StopSectionByLanguage_Images) {
                if (o == this) {
                    result = true;
                }
                else {
                    StopSectionByLanguage_Images oImage = (StopSectionByLanguage_Images)o;
                    if (image_id != oImage.image_id) {
                        result = false;
                    }
                    else if (thumbnail_id != oImage.thumbnail_id) {
                        result = false;
                    }
                    else if (!ObjectUtils.isEqual(description, oImage.description)) {
                        result = false;
                    }
                    else if (!ObjectUtils.isEqual(subtitle, oImage.subtitle)) {
                        result = false;
                    }
                    else if (!ObjectUtils.isEqual(title, oImage.title)) {
                        result = false;
                    }
                    else if (!ObjectUtils.isEqual(time, oImage.time)) {
                        result = false;
                    }
                    else {
                        result = true;
                    }
                }
            }
            return result;
        }
	}
	/**
	 * Holds one ref_id; nothing in this file fills it.
	 */
	public static class StopSectionByLanguage_Reference {
		public long ref_id;
	}

	/**
	 * Replaces VersionedModel's id-and-version check with a content check. Two stops with
	 * different uid or version_id but the same code, imageId, i18n, location and artwork_id are
	 * equal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		// instanceof also accepts subclasses of Stop, so a subclass instance can compare equal to
		// a Stop.
		if (o != null && o instanceof Stop) {
			if (o == this) {
				result = true;
			}
			else {
				Stop oStop = (Stop)o;
				if (!ObjectUtils.isEqual(code, oStop.code)) {
					result = false;
				}
				else if (imageId != oStop.imageId) {
					result = false;
				}
				else if (!ObjectUtils.isEqual(i18n, oStop.i18n)) {
					result = false;
				}
				else if (!ObjectUtils.isEqual(location, oStop.location)) {
					result = false;
				}
				else if (artwork_id != oStop.artwork_id) {
					result = false;
				}
				else {
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Hashes code, imageId, location and artwork_id, a subset of the fields equals compares,
		// so equal stops get equal hashes. The XOR with the high 32 bits folds each long into an
		// int. For example, with code "", imageId 5, location "" and artwork_id 2, the steps give
		// 0, then 5, then 155, then 31*155+2 = 4807.
		int result = code != null ? code.hashCode() : 0;
		result = 31 * result + (int)(imageId ^ (imageId >>> 32));
		result = 31 * result + (location != null ? location.hashCode() : 0);
		result = 31 * result + (int)(artwork_id ^ (artwork_id >>> 32));
		return result;
	}

	@Override
	public void prop_load(JSONObject properties) {
		if (properties != null) {
			// The base fields load first; the rest of this method reads only Stop's own keys.
			super.prop_load(properties);

			this.code               = string_for_key (properties,"code");
			this.imageId         = int64_for_key  (properties,"image");
			this.location           = string_for_key (properties,"location");
			this.artwork_id = int64_for_key(properties, "artwork_id");
            // Kept for getCustomField. The iterator below visits each language code once.
            i18n_ref = map_object_for_key(properties,"i18n");
            Iterator<String> it = i18n_ref.keys();
			// One try covers every language. A JSONException anywhere ends the loop: languages
			// already put stay in i18n, and the one being read is dropped, since i18n.put runs
			// only after all its sections are built.
			try {
			while (it.hasNext()) {
				String    key                   = it.next();
                JSONObject localestop_ref = i18n_ref.getJSONObject(key);

                StopByLanguage localeStop = new StopByLanguage();
                localeStop.description               = string_for_key(localestop_ref,"description");
                localeStop.subtitle                  = string_for_key(localestop_ref,"subtitle");
                localeStop.title                     = string_for_key(localestop_ref,"title");

                localeStop.artist          		 = string_for_key(localestop_ref,"string1");
                // A missing value can come back as the string "null".
                if ("null".equals(localeStop.artist)) {
                	localeStop.artist = "";
                }
                localeStop.provenance      			 = string_for_key(localestop_ref,"string2");
                localeStop.period          			 = string_for_key(localestop_ref,"string3");
                // Same rule as for artist above.
                if ("null".equals(localeStop.period)) {
				localeStop.period = "";
				}
                localeStop.credits          			= string_for_key(localestop_ref,"text1");

                JSONArray sections_ref = list_object_for_key(localestop_ref, "sections");
                // Sections are appended in array order, so their order in the JSON is kept.
                for (int x = 0; x < sections_ref.length(); x++) {
                    JSONObject section_ref = sections_ref.getJSONObject(x);

                    StopSectionByLanguage section = new StopSectionByLanguage();
					section.description = string_for_key (section_ref,"description");
                    section.media       = int64_for_key  (section_ref,"media");
                    section.subtitle    = string_for_key (section_ref,"subtitle");
                    section.title       = string_for_key (section_ref,"title");
                    // The number is read as a 64-bit value and narrowed to the int TYPE_ range.
                    section.type = (int)int64_for_key (section_ref,"type");

                    // A new CustomFields is created for every loaded section, so after prop_load
                    // fields is never null.
                    section.fields = new CustomFields();
                    // getJSONObject throws when a section has no "fields" object. That exception
                    // reaches the outer catch, which ends the loop as described above.
                    JSONObject fields_ref = section_ref.getJSONObject("fields");
                    // A missing or non-integer int1 is caught here, leaves int1 at 0, and loading
                    // goes on.
                    try {
                        section.fields.int1 = fields_ref.getInt("int1");
                    }
                    catch (JSONException e) {}

					JSONArray images_ref = list_object_for_key(section_ref, "images");
					for (int i = 0; i < images_ref.length(); i++) {
						JSONObject image_ref = images_ref.getJSONObject(i);

						StopSectionByLanguage_Images imageObj = new StopSectionByLanguage_Images();
						imageObj.description = string_for_key(image_ref, "description");
						imageObj.image_id = int64_for_key(image_ref, "id");
						imageObj.thumbnail_id = int64_for_key(image_ref, "secondary_id");
						imageObj.subtitle = string_for_key(image_ref, "subtitle");
						imageObj.time = string_for_key(image_ref, "time");
						imageObj.title = string_for_key(image_ref, "title");

						section.images.add(imageObj);
					}
                    localeStop.sections.add(section);
				}
				// The language is added only once all its sections have been built.
				i18n.put(key, localeStop);
			}
			}
			catch (JSONException je ) {}
		}
	}

	/**
	 * Writes code, image, location and artwork_id, plus each language's title, subtitle,
	 * description, string1 to string3, text1, and sections with their fields and images, on top of
	 * the base fields. On a JSONException the partly filled object is returned.
	 */
	@Override
	public JSONObject prop_save(boolean deep_copy) {

		// Starts from the base object with id, version_id, name, tags and custom_fields, then adds
		// Stop's keys to it.
		JSONObject p  = super.prop_save(deep_copy);
		try {
			p.put("code",  this.code);
			p.put("image",  this.imageId);
			p.put("location",  this.location);
			p.put("artwork_id", this.artwork_id);

			JSONObject _i18n = new JSONObject();
			// Each language becomes one object under its language code inside "i18n".
			for (Map.Entry<String, StopByLanguage> e : i18n.entrySet()) {
				StopByLanguage ref = e.getValue();
				JSONObject temp = new JSONObject();

                temp.put("description", ref.description);
                temp.put("subtitle",    ref.subtitle);
                temp.put("title",       ref.title);
                temp.put("string1",     ref.artist);
                temp.put("string2",     ref.provenance);
                temp.put("string3",     ref.period);
                temp.put("text1",       ref.credits);

				JSONArray sections = new JSONArray();
				for(int i = 0; i < ref.sections.size(); i++)
				{
					StopSectionByLanguage section_ref = ref.sections.get(i);
					JSONObject section = new JSONObject();

					section.put("media", section_ref.media);
					section.put("description", section_ref.description);
					section.put("subtitle", section_ref.subtitle);
					section.put("title", section_ref.title);
					// The type is boxed and stored as a JSON number.
					section.put("type", new Integer(section_ref.type));
					JSONObject fields = new JSONObject();
					// A section whose fields is null still gets an empty "fields" object. That
					// keeps the key present for prop_load, which then leaves int1 at 0.
					if (section_ref.fields != null) {
						fields.put("int1", section_ref.fields.int1);
					}
					section.put("fields", fields);
					
				   
					JSONArray images = new JSONArray();
					for (int x = 0; x < section_ref.images.size(); x++)
					{
						StopSectionByLanguage_Images image_ref = section_ref.images.get(x);
						JSONObject image = new JSONObject();

						image.put("description", image_ref.description);
						image.put("id", image_ref.image_id);
						image.put("secondary_id", image_ref.thumbnail_id);
						image.put("subtitle", image_ref.subtitle);
						image.put("time", image_ref.time);
						image.put("title", image_ref.title);
						images.put(image);
					}
					section.put("images", images);

					sections.put(section);
				}
				temp.put("sections", sections);
				_i18n.put(e.getKey(), temp);
			}

			p.put("i18n",  _i18n);
			// The same object is returned on both paths; after an exception it holds only the keys
			// written so far.
			return p;
		}
		catch (JSONException e) {}
		return p;
		
	}

	@Override
	public JSONObject prop_save() {
		// The no-argument form always asks for a deep copy.
		return this.prop_save(true);
	}

	/**
	 * Orders stops by code as plain string comparison, and breaks ties by the inherited name. For
	 * example, "A10" sorts before "A2" because '1' is less than '2'.
	 */
	public int compareTo(Stop other) {
		int result = code.compareTo(other.code);
		if (result == 0) {
			result = name.compareTo(other.name);
		}
		return result;
	}
}
