/*
 * Reads enum values that arrive either as plain text or as a JSON object with a value entry, and
 * turns them into integer ids.
 */
package cz.drabevex.libs.util;

import cz.drabevex.libs.config.json.JsonUtils;

public final class EnumValueUtil {

	public static String parseEnumValue(String val) {
		String result;
		if (ValueUtil.isNotBlank(val) && isJson(val)) {
			final Object value = JsonUtils.parseObjectValue(val).get("value");
			// A missing or null value entry gives an empty string.
			result = null != value ? value.toString() : "";
		} else {
			result = val;
		}
		return result;
	}
	
	public static Integer parseEnumId(String val) {
		final Integer enumId;
		if (ValueUtil.isNotBlank(val)) {
			final String id = parseEnumValue(val);
			// Blank input or a blank value gives 0; non-numeric text throws NumberFormatException.
			enumId = ValueUtil.isNotBlank(id) ? Integer.valueOf(id) : 0;
		} else {
			enumId = 0;
		}
		return enumId;
	}
	
	public static boolean isJson(String value) {
        // Only checks the outer braces; it does not parse the text.
        return value.startsWith("{") && value.endsWith("}");
    }
	

	private EnumValueUtil() {
		super();
		throw new AssertionError(); // class shall not be instantiated
	}
}
