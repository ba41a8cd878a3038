/*
 * Null-tolerant checks for Booleans, numbers, IDs and strings, plus conversion of a ConfigValue
 * list into a key-to-text map. Each isNot method returns the opposite of its counterpart, so null
 * counts as not true, not false, zero, not a valid ID, empty and blank.
 */
package cz.drabevex.libs.util;

import cz.drabevex.libs.config.ConfigValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ValueUtil {

	public static boolean isTrue(final Boolean val) {
		return val != null && val.booleanValue();
	}
	
	public static boolean isNotTrue(final Boolean val) {
		return !isTrue(val);
	}
	
	/**
	 * Null is neither true nor false: isTrue(null) and isFalse(null) both return false.
	 */
	public static boolean isFalse(final Boolean val) {
		return val != null && !val.booleanValue();
	}

	public static boolean isNotFalse(final Boolean val) {
		return !isFalse(val);
	}

	public static boolean isEqual(final String val1, final String val2) {
		// Null never equals anything, not even another null.
		return val1 != null && val1.equals(val2);
	}
	
	public static boolean isNotEqual(final String val1, final String val2) {
		return !isEqual(val1, val2);
	}
	
	public static <V extends Comparable<V>> boolean isEqual(final V val1, final V val2) {
		// Equality by compareTo, so BigDecimal 1.0 and 1.00 count as equal; null on either side
		// gives false.
		return val1 != null && val2 != null && val1.compareTo(val2) == 0;
	}
	
	public static <V extends Comparable<V>> boolean isNotEqual(final V val1, final V val2) {
		return !isEqual(val1, val2);
	}
	
	public static boolean isZero(final Number val) {
		// Null counts as zero; comparing through doubleValue makes both 0.0 and -0.0 zero.
		return val == null || val.doubleValue() == 0;
	}
	
	public static boolean isNotZero(final Number val) {
		return !isZero(val);
	}
	
	public static boolean isValidID(final Integer val) {
		// IDs must be strictly positive, so 0 and negatives are invalid.
		return val != null && val.intValue() > 0;
	}
	
	public static boolean isNotValidID(final Integer val) {
		return !isValidID(val);
	}
	
	public static boolean isValidID(final Long val) {
		return val != null && val > 0;
	}
	
	public static boolean isNotValidID(final Long val) {
		return !isValidID(val);
	}
	
	public static boolean isEmpty(final String val) {
		return val == null || val.isEmpty();
	}

	public static boolean isNotEmpty(final String val) {
		return val != null && !val.isEmpty();
	}
	
	public static boolean isBlank(final String val) {
		if (val == null) {
			return true;
		}
		// Uses Character.isWhitespace, so "" and " \t" are both blank.
		for (int i = 0; i < val.length(); i++) {
			if (!Character.isWhitespace(val.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean isNotBlank(final String val) {
		return !isBlank(val);
	}
	
	public static String trimToNull(final String val) {
		return isBlank(val) ? null : val.trim();
	}
	
	public static String trimToEmpty(final String val) {
		return isBlank(val) ? "" : val.trim();
	}
	
	public static String safeToString(final Object value) {
		// A String is returned as it is, and null stays null rather than becoming "null".
		if (value instanceof String) {
			return (String)value;
		} else if (value != null) {
			return value.toString();
		}
		return null;
	}
	
	public static String unescape(String name) {
		return name;
	}
	
	public static String escape(String name) {
		return name;
	}

	public static Map<String, String> valuesToProperties(List<ConfigValue> values) {
		final Map<String, String> ret = new HashMap<>();
		if (values != null) {
			String key, strVal;
			for (ConfigValue val : values) {
				key = val.getKey();
				// Multivalue entries are logged and skipped and null values are left out, so the
				// map holds only single non-null values; a repeated key overwrites the earlier
				// value.
				if (val.isMultivalue()) {
					log.error("Multivalue support in attributes is not yet implemented! (key=" + key + ")");
					continue;
				}
				strVal = val.getValue();
				if (strVal != null) {
					ret.put(key, strVal);
				}
			}
		}
		return ret;
	}
	
	public static boolean contains(final String[] values, final String key) {
		// Goes through the String isEqual, so a null key never matches; a null array throws
		// NullPointerException.
		for (String value : values) {
			if (isEqual(value, key)) {
				return true;
			}
		}
		return false;
	}
	
	private static final Logger log = LoggerFactory.getLogger(ValueUtil.class);

	
	private ValueUtil() {
		super();
		throw new AssertionError(); // class shall not be instantiated
	}
}
