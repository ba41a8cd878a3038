/*
 * Builds and resolves localized message keys. msg adds an "m:" prefix and appends escaped
 * arguments in brackets; _T strips the prefix, looks the key up in a ResourceBundle and formats it
 * with MessageFormat.
 */
package cz.drabevex.libs.util;

import cz.drabevex.libs.config.Multivalue;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Localized {
	/**
	 * Hodnoty argumentů jsou odděleny čárkou
	 */
	private static final char SEPARATOR = ',';

	public static String msg(String key, Object... args) {
		if (args == null || args.length == 0) {
			// The prefix is added only once, so msg("x") and msg("m:x") both give "m:x".
			if (!key.startsWith("m:")) {
				return "m:" + key;
			} else {
				return key;
			}
		}
		final StringBuilder sb = new StringBuilder(1000);
		if (!key.startsWith("m:")) {
			sb.append("m:");
		}
		sb.append(key);
		formatArgs(sb, args);
		return sb.toString();
	}
	
	private static void formatArgs(StringBuilder sb, Object... args) {
		sb.append('[');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) sb.append(SEPARATOR);
			// String.valueOf turns a null argument into "null" before it is escaped.
			sb.append(Multivalue.escapeValue(String.valueOf(args[i])));
		}
		sb.append(']');
	}
	
	public static String _T(ResourceBundle messages, String key, Object... args) {
		// Keys without the prefix, or a null bundle, come back unchanged.
		if (messages == null || !key.startsWith("m:")) {
			return key;
		}
		String messageKey = key.substring(2);
		try {
			String message = messages.getString(messageKey);
			return MessageFormat.format(message, args);
		} catch (MissingResourceException e) {
			// A missing key comes back in braces with its arguments, e.g. "{greet}[a]", so
			// untranslated messages stay visible.
			final StringBuilder sb = new StringBuilder(500);
			sb.append('{').append(messageKey).append('}');
			if (args != null && args.length != 0) {
				formatArgs(sb, args);
			}
			return sb.toString();
		}
	}
}
