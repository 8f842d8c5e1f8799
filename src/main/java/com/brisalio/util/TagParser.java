package com.brisalio.util;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Caches the parse of the last tag list, so repeated lookups on the same list skip re-splitting.
 */
public class TagParser {
    private String tags = null;
    private HashMap<String, String> tag_to_value = new HashMap<String, String>();

    /**
     * Parses tag lists of the form "tag1,tag2,tag3=value" and looks up a single tag.
     * @param tag_list The list of all tags to parse.
     * @param tag_key The key to look for in the tag list.
     * @param default_exists What to return if the tag is present but its value fails required_value_regex.
     * @param default_absence What to return if the tag is NOT present.
     * @param required_value_regex A regex the found value must match, or null to accept any value.
     * @return The lower-cased value of the tag if it is present and acceptable, otherwise the matching default.
     */
    public String valueForTag(String tag_list, String tag_key, String default_exists, String default_absence, String required_value_regex) {
        // Re-parses only when the list text differs from the cached one.
        if (!tag_list.equals(this.tags)) {
            tags = tag_list;
            tag_to_value.clear();

            String[] pairs = tag_list.split(",");
            for (String pair : pairs) {
                // A bare tag maps to "". Only text between the first and second '=' is kept, so
                // "a=b=c" gives "b". A repeated key keeps its last value.
                String[] components = pair.split("=");
                String value = "";
                if(components.length > 1) {
                    value = components[1].trim();
                }

                if (components.length > 0) {
                    String key = components[0].trim().toLowerCase();
                    tag_to_value.put(key, value);
                }
            }
        }
        // Stored keys are lower-cased but tag_key is not, so callers must pass a lower-case key to
        // match.
        String value = tag_to_value.get(tag_key);
        if (value != null) {
            value = value.toLowerCase();
            // The value is lower-cased before the regex check, so "TRUE" passes "(true|false)".
            if (required_value_regex == null) {
                return value;
            } else if (!Pattern.matches(required_value_regex, value)) {
                return default_exists;
            } else {
                return value;
            }
        } else {
            return default_absence;
        }
    }

    public boolean boolValueForTag(String tag_list, String tag_key) {
        // A bare tag has value "", which fails the regex and yields "true". Presence alone
        // therefore means true.
        return Boolean.parseBoolean(valueForTag(tag_list, tag_key, "true", "false", "(true|false)"));
    }

    public boolean boolValueForTag(String tag_list, String tag_key, boolean bPresent, boolean bAbsent) {
        String present = bPresent ? "true" : "false";
        String absent = bAbsent ? "true" : "false";
        return Boolean.parseBoolean(valueForTag(tag_list, tag_key, present, absent, "(true|false)"));
    }

    public int intValueForTag(String tag_list, String tag_key) {
        // A value that is not all digits, such as "-5", yields "0". Digits beyond int range make
        // parseInt throw NumberFormatException.
        return Integer.parseInt(valueForTag(tag_list, tag_key, "0", "0", "[0123456789]+"));
    }

    public int intValueForTag(String tag_list, String tag_key, int iPresent, int iAbsent) {
        return Integer.parseInt(valueForTag(tag_list, tag_key, iPresent + "", iAbsent+"", "[0123456789]+"));
    }
}
