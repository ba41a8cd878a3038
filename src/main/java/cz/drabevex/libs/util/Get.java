/*
 * Fetches typed values from a configuration map, raising ConfigValueMissingException for an absent
 * key and ConfigValueFormatException for a wrong type or unparseable text. string is the base:
 * nonEmptyString and integer both go through it, so they inherit its missing and type checks.
 */
package cz.drabevex.libs.util;

import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;

import java.util.Map;

public class Get {
	
	public static String string(Map<String, Object> values, String key) throws ConfigValueMissingException, ConfigValueFormatException {
		String ret = null;
		try {
			// A non-String value makes this cast throw ClassCastException, which is reported as a
			// format error.
			ret = (String)values.get(key);
			if (ret == null) {
				throw new ConfigValueMissingException(key, "Missing value!");
			} else {
				return ret;
			}
		} catch (ClassCastException e) {
			throw new ConfigValueFormatException(key, "Internal error!");
		}
	}
	
	public static String nonEmptyString(Map<String, Object> values, String key) throws ConfigValueMissingException, ConfigValueFormatException {
		final String ret = string(values, key);
		// Whitespace-only text such as "  " counts as missing.
		if (ret.trim().isEmpty()) {
			throw new ConfigValueMissingException(key, "Missing value!");
		}
		return ret;
	}
	
	public static int integer(Map<String, Object> values, String key) throws ConfigValueMissingException, ConfigValueFormatException {
		final String val = string(values, key);
		try {
			// No trimming is done, so " 5" fails as a format error.
			return Integer.parseInt(val);
		} catch (NumberFormatException e) {
			throw new ConfigValueFormatException(key, "Configuration value '" + key + "' has invalid format: '" + val + "'!");
		}
	}

	public static boolean bool(Map<String, Object> values, String key) throws ConfigValueMissingException, ConfigValueFormatException {
		boolean ret = false;
		try {
			Object val = values.get(key);
			if (val == null) {
				throw new ConfigValueMissingException(key, "Missing value!");
			} else {
				// Accepts a Boolean or text; parseBoolean gives true only for "true" in any case,
				// so "yes" reads as false.
				if (val instanceof String) {
					ret = Boolean.parseBoolean((String) val);
				} else {
					ret = (Boolean) val;	
				}
			}
			return ret;
		} catch (ClassCastException e) {
			throw new ConfigValueFormatException(key, "Internal error!");
		}
	}
}
