package cz.drabevex.libs.crypto;

import java.security.SecureRandom;

/**
 * Creates random keys and salts from a {@link SecureRandom}.
 */
public class RandomKeyGenerator {

	private final SecureRandom random = new SecureRandom();

	/**
	 * Returns n random bytes.
	 */
	public byte[] createKey(int n) {
		byte[] key = new byte[n];
		random.nextBytes(key);
		return key;
	}
}
