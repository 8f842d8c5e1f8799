/*
 * Base model with id, version, name, tags, keywords and a custom_fields string that holds raw
 * JSON. prop_load and prop_save convert to and from org.json objects, while Jackson uses the
 * annotations. The raw serializer pair keeps custom_fields as an embedded JSON value instead of a
 * quoted string. Subclasses call super.prop_load and super.prop_save before handling their own
 * keys. Identity for equals and hashCode is uid together with version_id.
 */
package com.brisalio.autour.db;

import com.brisalio.util.JSON;

import java.io.IOException;
import java.util.Arrays;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.io.SegmentedStringWriter;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionedModel extends Model {

	@JsonProperty("id")
	public long    uid;
	public long    version_id;
	public String  name   = "";
	public String  tags   = "";

	public String  keywords;
	
	@JsonSerialize(using = RawJsonSerializer.class)
	@JsonDeserialize(using = RawJsonDeserializer.class)
	public String  custom_fields = "";

	@Override
	public void prop_load(JSONObject properties) {
		if (properties != null) {
			try {
				// The keys are read in order inside one try. A missing key stops the reading
				// there: fields read earlier keep their new values, and later ones keep their old
				// values.
				this.uid            = properties.getLong("id");
				this.version_id     = properties.getLong("version_id");
				this.name           = properties.getString("name");
				this.tags           = properties.getString("tags");
				this.custom_fields  = properties.getString("custom_fields");
			} catch (JSONException e) {
			}
		}
	}

	@Override
	public JSONObject prop_save(boolean deep_copy) {
		JSONObject p = new JSONObject();
		try {
			
			p.put("id",            uid);
			p.put("version_id",    version_id);
			p.put("name",          name);
			p.put("tags",          tags);
			
			// The raw custom_fields string is written as a JSON object; an empty object if it doesn't parse.
			JSONObject customFieldsObject = JSON.parseObjectOrNull(custom_fields);
			p.put("custom_fields", customFieldsObject == null ? new JSONObject() : customFieldsObject); 
		}
		catch (JSONException e) {
		}
		return p;
	}

	@Override
	public JSONObject prop_save() {
		return this.prop_save(true);
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		// isInstance is false for null and true for this object's runtime class or any subclass of
		// it. So only uid and version_id decide equality, whatever the other fields hold.
		if (this.getClass().isInstance(o)) {
			VersionedModel oModel = (VersionedModel)o;
			if (oModel.uid == this.uid &&
					oModel.version_id == this.version_id) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Hashes the same two ids that equals compares, so equal models get equal hashes.
		long[] ids = {uid, version_id};
		return Arrays.hashCode(ids);
	}

	public static class RawJsonDeserializer extends JsonDeserializer<String> {
        @Override
        public String deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
         	// Copies whatever JSON structure the parser is on (object, array or scalar) back out
         	// as text, so custom_fields holds the raw JSON instead of a parsed value.
         	SegmentedStringWriter writer = Model.getStringWriter();
    		
    		JsonGenerator jg = Model.jsonfactory.createJsonGenerator(writer);
    		jg.copyCurrentStructure(jp);
    		jg.close();
    		return writer.getAndClear();
        }
	}

	public static class RawJsonSerializer extends JsonSerializer<String> {
		@Override
		public void serialize(String value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
			// An empty string is written as {}; any other value is written verbatim as raw JSON,
			// so it must already be valid JSON.
			jgen.writeRawValue(value.length() == 0 ? "{}" : value);
		}
    }
}
