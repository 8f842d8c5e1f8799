/*
 * Base for models that load from and save to org.json objects. Subclasses implement prop_load and
 * prop_save, and the static helpers read a typed value for a key, swallowing JSON errors and
 * returning a default such as 0, false, "" or an empty collection when the key is missing or of
 * the wrong type. A shared Jackson ObjectMapper, set to skip unknown properties and use the
 * Platform date format, serves mapping outside these methods.
 */
package com.brisalio.autour.db;

import com.brisalio.util.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.io.SegmentedStringWriter;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown=true)
public abstract class Model
{
    /**
     * A missing or unconvertible value gives 0, so a stored 0 cannot be told apart from an absent
     * key.
     */
    protected static long int64_for_key(JSONObject p, String key)
    {
        long ret = 0;
        try
        {
            ret = p.getLong(key);
        }
        catch (JSONException ignore)
        {
        }
        return ret;
    }

    protected static boolean boolean_for_key(JSONObject p, String key)
    {
        boolean ret = false;
        try
        {
            ret = p.getBoolean(key);
        }
        catch (JSONException ignore)
        {
        }
        return ret;
    }

    protected static String string_for_key(JSONObject p, String key)
    {
        String ret = "";
        try
        {
            ret = p.getString(key);
        }
        catch (JSONException ignore)
        {
        }
        return ret;
    }
    
    /**
     * An element that fails to convert ends the loop, and the elements read before it are kept, so
     * a partial list can be returned.
     */
    protected static List<String> vector_string_for_key(JSONObject p, String key)
    {
        List<String> v = new ArrayList<String>();
    	try
        {
            JSONArray a = p.getJSONArray(key);
            if (a != null)
            {
                for (int i = 0; i < a.length(); i++)
                {
                    v.add(a.getString(i));
                }
    	    }
        }
        catch (JSONException ignore)
        {
        }
    	return v;
    }

    /**
     * On a missing key a fresh empty array is returned that is not stored in p, so adding to it
     * does not change p.
     */
    protected static JSONArray list_object_for_key(JSONObject p, String key)
    {
        JSONArray a;
        try
        {
            a = p.getJSONArray(key);
            if (a == null)
            {
                a = new JSONArray();
            }
        }
        catch (JSONException ignore)
        {
            a = new JSONArray();
        }
        return a;
    }

    protected static long long_for_index(JSONArray a, int index)
    {
        long ret = 0;
        try
        {
            ret = a.getLong(index);
        }
        catch (JSONException ignore)
        {
        }
        return ret;
    }

    /**
     * As with vector_string_for_key, a failing entry stops the copy and earlier entries are kept.
     */
    protected static Map<String, String> map_string_for_key(JSONObject p, String key)
    {
        Map<String, String> m = new HashMap<String, String>();

        try
        {
            JSONObject o = p.getJSONObject(key);
            if (o != null)
            {
                Iterator<String> i = o.keys();
       	        while (i.hasNext())
       	        {
       	            String k = i.next();
       	            m.put(k, o.getString(k));
       	        }
            }
        }
        catch (JSONException ignore)
        {
        }
        return m;
    }
    
    /**
     * If a put throws a JSONException the loop stops there, and the entries copied before it stay
     * in the result.
     */
    protected static JSONObject map_string_to_json(Map<String, String> m)
    {
        JSONObject o = new JSONObject();
        try
        {
            for (Map.Entry<String, String> e : m.entrySet())
            {
                o.put(e.getKey(), e.getValue());
            }
        }
        catch (JSONException ignore)
        {
        }
        return o;
    }
    
    protected static JSONObject map_object_for_key(JSONObject p, String key)
    {
        JSONObject m;
        try
        {
            m = p.getJSONObject(key);
            if (m == null)
            {
                m = new JSONObject();
            }
        }
        catch (JSONException ignore)
        {
            m = new JSONObject();
        }
        return m;
    }

    /**
     * value must be a decimal file id: "42" looks up file 42 and returns its prop_save JSON; a
     * non-numeric value returns null, while a number with no stored file returns an empty object.
     */
    protected static JSONObject obj_for_fileref(String value, boolean deep_copy)
    {
        JSONObject ret = null;
        long fileref = 0;
        try
        {
            fileref = Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            return ret;
        }

        FileVersion file = Datastore.get_file(fileref);
        if (file != null)
        {
            ret = file.prop_save(deep_copy);
        }
        else
        {
            // dummy object so we don't crash on dereferences
            ret = new JSONObject();
        }
        return ret;
    }
    
    /**
     * Returns what the two-argument form gives with deep_copy true.
     */
    protected static Object obj_for_fileref(String value)
    {
        return obj_for_fileref(value, true);
    }
    
    /**
     * The subclasses here implement the no-argument prop_save as prop_save(true).
     */
    public abstract JSONObject prop_save(boolean deep_copy);
    public abstract JSONObject prop_save();
    public abstract void prop_load(JSONObject p);

    public static final JsonFactory jsonfactory = new JsonFactory();
    public static final ObjectMapper objectmapper = new ObjectMapper(jsonfactory);
    /**
     * Together with the class annotation, unknown JSON properties are ignored, so mapped
     * subclasses tolerate extra keys.
     */
    static
    {
        objectmapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectmapper.setDateFormat(Platform.dateTimeFormatter());
    }

    public static SegmentedStringWriter getStringWriter()
    {
        // The writer takes its buffers from jsonfactory, the factory objectmapper is built on.
        return new SegmentedStringWriter(jsonfactory._getBufferRecycler());
    }
}
