package com.brisalio.autour.db;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Touch regions are read from one parenthesised string, or from the JSON array of objects with x,
 * y, w, h and link that prop_save writes.
 */
public class SiteMap extends VersionedModel
{
    public String image;
    public Map<String, String> title;

    @JsonDeserialize(using = TouchRegionDeserializer.class)
    public List<TouchRegion> touch_regions;
    
    public SiteMap()
    {
        super();
        this.touch_regions = new ArrayList<SiteMap.TouchRegion>();
        this.title = new HashMap<String, String>();
    }
    
    public static class TouchRegion
    {
        public float x, y, w, h;
        
        public String link;
        
        public TouchRegion()
        {
            this.link = "";
        }
    }
    
    public static class TouchRegionDeserializer extends JsonDeserializer<List<TouchRegion>>
    {
        @Override
        public List<TouchRegion> deserialize(JsonParser jp, DeserializationContext ctx) throws IOException, JsonProcessingException
        {
            if (jp.getCurrentToken() == JsonToken.START_ARRAY)
            {
                try
                {
                    return parseTouchRegionArray(new JSONArray(jp.readValueAsTree().toString()));
                }
                catch (JSONException e)
                {
                    throw new IOException(e.getMessage());
                }
            }
            // After skipChildren, getText is the string itself for a string token. For an object
            // it is the closing bracket, which yields no regions.
            jp.skipChildren();
            return parseTouchRegionList(jp.getText());
        }
    }
    
    /**
     * "(0.1,0.2,0.3,0.4,stop5)(1,2)" gives two regions: the first with link "stop5", the second
     * all zero with link "", since it lacks five tokens. A link cannot hold a comma or ')'. An
     * unclosed '(' ends the parse.
     */
    public static List<TouchRegion> parseTouchRegionList(String touch)
    {
        // here we parse touch regions from one long string:
        
        // loop through, looking for "("
        // when we find one, pull out a substring up to ")". if we don't find one, we're done.
        // split on comma into components. we expect 4 numbers followed by a link.
        // add a region for every component found.
        
        List<TouchRegion> touch_regions = new ArrayList<TouchRegion>();
        int start = 0, end = 0;
        while (start >= 0)
        {
            // The search resumes at the previous ')', so regions are read left to right without
            // overlap.
            start = touch.indexOf("(", end);
            if (start < 0) break;
            end = touch.indexOf(")", start);
            if (end < 0) break;
            
            // now we've got the component. parse it.
            
            String[] tokens = touch.substring(start + 1, end).split(",");
            TouchRegion r = new TouchRegion();
            
            // The link is set before the numbers, so a bad number still leaves the link and any
            // coordinates already parsed.
            if (tokens.length == 5)
            {
                try
                {
                    // we have a link
                    r.link = tokens[4].trim();
                    
                    // we have 4 comma separated numbers for position and size
                    r.x = Float.parseFloat(tokens[0]);
                    r.y = Float.parseFloat(tokens[1]);
                    r.w = Float.parseFloat(tokens[2]);
                    r.h = Float.parseFloat(tokens[3]);
                }
                catch (NumberFormatException ignore)
                {
                    // the region keeps whatever was parsed before the failure
                }
            }
            touch_regions.add(r);
        }
        
        return touch_regions;
    }
    
    private static List<TouchRegion> parseTouchRegionArray(JSONArray a)
    {
        List<TouchRegion> list = new ArrayList<TouchRegion>();
        for (int i = 0; i < a.length(); i++)
        {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            TouchRegion r = new TouchRegion();
            r.x = (float) o.optDouble("x", 0);
            r.y = (float) o.optDouble("y", 0);
            r.w = (float) o.optDouble("w", 0);
            r.h = (float) o.optDouble("h", 0);
            r.link = o.optString("link", "");
            list.add(r);
        }
        return list;
    }
    
    public TouchRegion newTouchRegion()
    {
        return new TouchRegion();
    }
    
    @Override public void prop_load(JSONObject p)
    {
        if (p != null)
        {
            super.prop_load(p);
            image = string_for_key(p, "image");
            
            JSONArray arr = p.optJSONArray("touch_regions");
            if (arr != null)
            {
                touch_regions = parseTouchRegionArray(arr);
            }
            else
            {
                String touch = string_for_key(p, "touch_regions");
                touch_regions = parseTouchRegionList(touch);
            }
            title = map_string_for_key(p, "title");
        }
    }

    @Override public JSONObject prop_save(boolean deep_copy)
    {
        JSONObject p = super.prop_save(deep_copy);
        try
        {
            p.put("image", image);
            // Title is saved as a JSON object, matching what map_string_for_key reads back.
            p.put("title", map_string_to_json(title));

            JSONArray regions = new JSONArray();
            for (int i = 0; i < touch_regions.size(); i++)
            {
                TouchRegion r = touch_regions.get(i);
                JSONObject m = new JSONObject();
                try
                {
                    m.put("x", r.x);
                    m.put("y", r.y);
                    m.put("w", r.w);
                    m.put("h", r.h);
                    m.put("link", r.link);
                    regions.put(m);
                }
                catch (JSONException ignore)
                {
                }
            }
            p.put("touch_regions", regions);
        }
        catch (JSONException ignore)
        {
        }
        return p;
    }
}
