/*
 * Describes one stored file version, adding a content key, type, language and mandatory flag to
 * the versioned base, and maps them to JSON and to a local file path.
 */
package com.brisalio.autour.db;

import org.json.JSONException;
import org.json.JSONObject;

public class FileVersion extends VersionedModel
{
    public String key;
    public String content_type;
    public String content_language;
    public boolean mandatory;

    public FileVersion()
    {
        super();
        this.key = "";
        this.content_language = "";
    }

    // local path built from uid and version_id, keeping the extension of the name
    public String get_path()
    {
        String extension = "";
        // Only the first dot counts: a name "map.v2.png" with uid 7 and version_id 3 gives
        // "files/7_3.v2.png", and a name without a dot gives "files/7_3".
        int pos = name.indexOf(".");
        if (pos > -1) extension = name.substring(pos);
        return "files/" + uid + "_" + version_id + extension;
    }

    @Override public void prop_load(JSONObject p)
    {
        if (p != null)
        {
            // Base fields load first, then the ones added here; the content key is read from
            // "content".
            super.prop_load(p);
            key = string_for_key(p, "content");
            content_language = string_for_key(p, "content_language");
            content_type = string_for_key(p, "content_type");
            mandatory = boolean_for_key(p, "mandatory");
        }
    }

    @Override public JSONObject prop_save(boolean deep_copy)
    {
        JSONObject p = super.prop_save(deep_copy);
        try
        {
            p.put("content", key);
            p.put("content_language", content_language);
            p.put("content_type", content_type);
            // The flag is written as the number 1 or 0.
            p.put("mandatory", Long.valueOf(mandatory ? 1 : 0));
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
