/*
 * A plain holder for one snapshot entry read from a bundle database; type is TYPE_ASSET or
 * TYPE_FILE, and tags holds tag names.
 */
package com.brisalio.autour.db;

public class SnapshotItem {
	public static int TYPE_ASSET = 0, TYPE_FILE = 1;
	
	public long bundle_id, uid, version_id;
	public int type = TYPE_ASSET, size, content_size;
	public String content_language = "";
	public byte mandatory;
	public String[] tags;
	
	/**
	 * True if the asset is in the cache
	 */
	public boolean cached;
	
	/**
	 * A linear equals scan; tags must be non-null.
	 */
	public boolean hasTag(String tag) {
		boolean found = false;
		for (String tag_string : tags) {
			if (tag_string.equals(tag)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	@Override
	public String toString() {
		return "SnapshotItem uid: " + uid + " type: " + type + " size: " + size;
	}
}
