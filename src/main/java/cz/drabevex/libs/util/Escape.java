/*
 * Removes escape characters: each one makes the next char literal, so with '^' the text "a^,b"
 * becomes "a,b", "^^" becomes "^", and a trailing lone "^" is dropped.
 */
package cz.drabevex.libs.util;

public final class Escape {

	public static String unescape(final String str, final char escapeChar) {
		final StringBuilder bld = new StringBuilder(str.length());
		boolean escaped = false;
		for (int i = 0, ln = str.length(); i < ln; i++) {
			final char c = str.charAt(i);
			if (escaped) {
				bld.append(c);
				escaped = false;
			} else if (c == escapeChar) {
				escaped = true;
			} else {
				bld.append(c);
			}
		}
		return bld.toString();
	}
}
