/*
 * Holds a video stop's text, image id and video id for each language, plus an artwork id, on
 * VersionedModel's identity fields.
 */
package com.brisalio.autour.db;

import java.util.Map;

public class VideoStop extends VersionedModel {

	public Map<String, VideoStopByLanguage> i18n;
	public long                             artwork_id;

	public static class VideoStopByLanguage {
		public String description;
		public String long_description;
		public long   image_id;
		public String title;
		public long   video_id;
	}
}
