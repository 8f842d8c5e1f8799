/*
 * Holds a group's title for each language and a list of stop ids, on top of VersionedModel's
 * identity fields.
 */
package com.brisalio.autour.db;

import java.util.List;
import java.util.Map;

public class StopGroup extends VersionedModel {

	public Map<String, StopGroupByLanguage> i18n;
	public List<Long>                       stops;

	public static class StopGroupByLanguage {
		public String title;
	}
}
