/*
 * Holds one device record, an id and a tag string, and answers feature and update settings by
 * asking TagParser to read named tags out of that string on each call. Nothing is cached, so
 * assigning a new tags value changes every accessor's result at once. prop_load and prop_save move
 * the id and tags to and from JSON.
 */
package com.brisalio.autour.db;

import com.brisalio.util.TagParser;

import org.json.JSONException;
import org.json.JSONObject;

public class Device extends Model
{
    public String device_id;
    public String tags;
    /**
     * Each Device has its own parser, and the accessors hand it the current tags value on every
     * call.
     */
    private TagParser tagparser = new TagParser();

    public Device()
    {
        super();
        this.device_id = "";
        this.tags = "";
    }

    /**
     * The frequency getters below pass each constant as both extra arguments of intValueForTag.
     */
    public static final int DEFAULT_UPDATE_FREQ_WHEN_CHARGING = 60;
    public static final int DEFAULT_UPDATE_FREQ_WHEN_NOT_CHARGING = 60;

    public boolean is_auto_update() { return tagparser.boolValueForTag(tags, "auto_update"); }
    public boolean is_cache_all() { return tagparser.boolValueForTag(tags, "cache_all"); }
    public boolean is_disabled() { return tagparser.boolValueForTag(tags, "disabled"); }
    public boolean is_force_language_selection() { return tagparser.boolValueForTag(tags, "force_language_selection"); }
    public boolean can_access_head() { return tagparser.boolValueForTag(tags, "head"); }
    public boolean can_access_staging() { return tagparser.boolValueForTag(tags, "staging"); }
    public int custom_snapshot_pointer_uid() { return tagparser.intValueForTag(tags, "snapshot"); }
    public boolean does_post_headers() { return tagparser.boolValueForTag(tags, "posts_headers"); }
    public boolean is_free_iap() { return tagparser.boolValueForTag(tags, "free_iap"); }
    /**
     * The tag value must match two numbers joined by x, such as "12.5x-3.25"; "0" is passed as
     * both extra arguments.
     */
    public String custom_gps_center() {return tagparser.valueForTag(tags, "gps_center_on", "0", "0", "[-0123456789.]+x[-01234567890.]+"); }
    /**
     * These four accessors and the three update accessors with the same form call boolValueForTag
     * with true for both extra arguments, where the rest use its two-argument form.
     */
    public boolean enabled_links() { return tagparser.boolValueForTag(tags, "links", true, true); }
    public boolean enabled_sharing() { return tagparser.boolValueForTag(tags, "sharing", true, true); }
    public boolean enabled_zoom() { return tagparser.boolValueForTag(tags, "zoom", true, true); }
    public boolean is_update_on_startup() { return tagparser.boolValueForTag(tags, "update_on_startup", true, true); }
    public boolean is_update_on_resume() { return tagparser.boolValueForTag(tags, "update_on_resume"); }
    public boolean is_update_on_start_charge() {return tagparser.boolValueForTag(tags, "update_on_start_charge", true, true); }
    public boolean is_update_on_stop_charge() {return tagparser.boolValueForTag(tags, "update_on_stop_charge"); }
    public int get_update_frequency_when_charging(){ return tagparser.intValueForTag(tags, "update_frequency_when_charging", DEFAULT_UPDATE_FREQ_WHEN_CHARGING, DEFAULT_UPDATE_FREQ_WHEN_CHARGING); }
    public int get_update_frequency_when_not_charging() {return tagparser.intValueForTag(tags, "update_frequency_when_not_charging", DEFAULT_UPDATE_FREQ_WHEN_NOT_CHARGING, DEFAULT_UPDATE_FREQ_WHEN_NOT_CHARGING); }
    public String dev_flag() { return tagparser.valueForTag(tags, "dev_flag", "", "", null); }

    @Override public void prop_load(JSONObject p)
    {
        // A null object leaves the current id and tags untouched.
        if (p != null)
        {
            // string_for_key yields "" for a missing key, so absent fields are reset to empty
            // rather than keeping their old values.
            device_id = string_for_key(p, "unique_id");
            tags = string_for_key(p, "tags");
        }
    }

    @Override public JSONObject prop_save(boolean deep_copy)
    {
        JSONObject p = new JSONObject();
        try
        {
            // deep_copy has no effect for this class; the id is written under the key "udid".
            p.put("udid", device_id);
            p.put("tags", tags);
        }
        catch (JSONException ignore)
        {
        }
        return p;
    }

    @Override public JSONObject prop_save()
    {
        return prop_save(true);
    }
}
