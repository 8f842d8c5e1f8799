package com.brisalio.autour.db;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map annotation read from a JSON object by prop_load and written back with the same keys by
 * prop_save.
 */
public class Annotation extends VersionedModel 
{
	/** The image associated with this annotation. */
	public String image;
	/** The link associated with this annotation. */
	public String link;

	/** An offset for the annotation. */
	@JsonSerialize(using = Point.PointSerializer.class)
	@JsonDeserialize(using = Point.PointDeserializer.class)
	public Point offset = new Point();
	/** The location of the annotation. */
	@JsonSerialize(using = Point.PointSerializer.class)
	@JsonDeserialize(using = Point.PointDeserializer.class)
	public Point position = new Point();
	
	/** The localized annotation text. */
	public Map<String, String> text = new HashMap<String, String>();
	/** The localized annotation title. */
	public Map<String, String> title = new HashMap<String, String>();
	/** The map that contains this annotation. */
	public long parent;
	public boolean selected;

	public long backgroundHighlighted;
	public long backgroundNormal;

	public long disclosureHighlighted;
	public long disclosureNormal;

	public int zorder;

	/**
	 * A null info returns at once and leaves every field at its current value.
	 */
	public void prop_load(JSONObject info) 
	{
		if (info == null)
		{
			return;
		}
		
		super.prop_load(info);
		image = string_for_key(info, "image");
		link = string_for_key(info, "link");
		parent = int64_for_key(info, "map");
		// The 64-bit value is narrowed to int, so values outside int range wrap.
		zorder = (int) int64_for_key(info, "zorder");
		
		// Points are stored as "x,y" strings. Point.parse resets them to 0,0 when malformed.
		offset.parse(string_for_key(info, "offset"));
		position.parse(string_for_key(info, "position"));

		// These replace the initial empty maps with whatever the helper returns.
		text = map_string_for_key(info, "text");
		title = map_string_for_key(info, "title");
	}
	
	public JSONObject prop_save(boolean deep_copy)
	{
		JSONObject object = super.prop_save(deep_copy);
		try {
			object.put("image", image);
			object.put("link", link);
			object.put("offset", offset.toString());
			object.put("position", position.toString());
			object.put("map", parent);
			object.put("text", map_string_to_json(text));
			object.put("title", map_string_to_json(title));
			object.put("zorder", zorder);	
		} catch (JSONException e) {}
		
		return object;
	}

	/** A point with x and y coordinates. */
	public static class Point
	{
		public float x;
		public float y;

		public Point() 
		{
			x = y = 0f;
		}

		public Point(float x, float y)
		{
			this.x = x;
			this.y = y;
		}

		/** Parses a string of the form 'x,y' and sets the current point. Resets 
		 *  the point to 0,0 if the format is invalid. */
		public void parse(String string)
		{
			// Reset first. If only the second number fails, x keeps its parsed value and y stays
			// 0.
			x = y = 0f;
			
			// A null string throws NullPointerException here, because only NumberFormatException
			// is caught.
			String[] parts = string.split(",");
			// Exactly two parts are required, so "1,2,3" and "5" both stay 0,0. split drops
			// trailing empties, so "1," yields one part.
			if (parts.length == 2)
			{
				try {
					x = Float.parseFloat(parts[0]);
					y = Float.parseFloat(parts[1]);
				} catch (NumberFormatException ex) {}
			}
		}

		/**
		 * %f always writes six decimals: (1.5, 2) becomes "1.500000,2.000000", which parse reads
		 * back.
		 */
		@Override
		public String toString() 
		{
			// Locale.US keeps '.' as decimal separator so parse() can read it back
			return String.format(Locale.US, "%f,%f", x, y);
		}

		/** Jackson serializer for Points. */
		public static class PointSerializer extends JsonSerializer<Point>
		{
			@Override
			public void serialize(Point value, JsonGenerator jgen,
					SerializerProvider provider) throws IOException,
					JsonProcessingException 
			{
				// Uses the same "x,y" text that prop_save writes.
				jgen.writeString(value.toString());
			}
		}

		/** Jackson deserializer for Points. */
		public static class PointDeserializer extends JsonDeserializer<Point> 
		{
			@Override
			public Point deserialize(JsonParser jp, DeserializationContext ctx)
					throws IOException, JsonProcessingException {
				return deserialize(jp, ctx, new Point());
			}

			@Override
			public Point deserialize(JsonParser jpar,
					DeserializationContext ctx, Point intoValue)
					throws IOException, JsonProcessingException 
			{
				// A malformed token yields 0,0 rather than a deserialization error.
				intoValue.parse(jpar.getText());
				return intoValue;
			}
		}
	}
}
