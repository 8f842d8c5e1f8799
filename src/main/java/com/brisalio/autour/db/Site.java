/*
 * Site record adding staging and production snapshot ids, each with a minimum, and a minimum
 * Android version string to the versioned base.
 */
package com.brisalio.autour.db;

import org.json.JSONObject;

public class Site extends VersionedModel
{
    public long staging_id;
    public long staging_id_min;
    public long production_id;
    public long production_id_min;
    public String min_version;
    
    public Site()
    {
        super();
        this.min_version = "";
    }

    public boolean is_disabled()
    {
        // A substring test on the inherited tags string, so any tag containing "disabled", such as
        // "not_disabled", also matches.
        return this.tags.indexOf("disabled") > -1;
    }

    @Override public void prop_load(JSONObject p)
    {
        if (p != null)
        {
            super.prop_load(p);
            // Missing keys load as 0, and a missing minimum version as "".
            staging_id = int64_for_key(p, "snapshot_staging");
            staging_id_min = int64_for_key(p, "snapshot_staging_min");
            production_id = int64_for_key(p, "snapshot_production");
            production_id_min = int64_for_key(p, "snapshot_production_min");
            min_version = string_for_key(p, "android_minimum_version");
        }
    }
}
