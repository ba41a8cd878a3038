package cz.drabevex.libs.crypto;

/**
 * Password patterns: each letter names one generated character, 'A' an upper-case letter, 'a' a
 * lower-case letter, '9' a digit and '#' a punctuation character.
 */
public final class PasswordGenerator {

	private static final String PATTERN_LETTERS = "Aa9#";

	/**
	 * A pattern is valid when it is non-empty and made of pattern letters only.
	 */
	public static boolean validatePattern(String pattern) {
		if (pattern == null || pattern.isEmpty()) {
			return false;
		}
		for (char c : pattern.toCharArray()) {
			if (PATTERN_LETTERS.indexOf(c) < 0) {
				return false;
			}
		}
		return true;
	}

	private PasswordGenerator() {
		throw new AssertionError(); // class shall not be instantiated
	}
}
