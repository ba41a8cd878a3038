package cz.drabevex.libs.util;

/**
 * Standard Base64 text of byte arrays.
 */
public final class Base64 {

	/** Line length of the encoded text when line breaks are requested. */
	private static final int LINE_LENGTH = 76;

	/**
	 * Encodes the bytes as one line of standard Base64 text.
	 */
	public static String encodeBytes(byte[] bytes) {
		return encode(bytes, false);
	}

	/**
	 * Encodes the bytes as standard Base64 text, broken into lines of 76 characters when newlines
	 * is true.
	 */
	public static String encode(byte[] bytes, boolean newlines) {
		if (newlines) {
			return java.util.Base64.getMimeEncoder(LINE_LENGTH, new byte[] { '\n' }).encodeToString(bytes);
		}
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Decodes standard Base64 text; line breaks are ignored. Returns null for text that is not
	 * Base64.
	 */
	public static byte[] decode(String encoded) {
		try {
			return java.util.Base64.getDecoder().decode(encoded.replace("\r", "").replace("\n", ""));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private Base64() {
		throw new AssertionError(); // class shall not be instantiated
	}
}
