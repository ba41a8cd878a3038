package cz.drabevex.libs.util;

import cz.drabevex.libs.crypto.RandomKeyGenerator;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of salted string values.
 */
public final class CryptoUtils {

	private static final RandomKeyGenerator rnd = new RandomKeyGenerator();

	/**
	 * Returns the shared random key generator.
	 */
	public static RandomKeyGenerator getRnd() {
		return rnd;
	}

	/**
	 * Encrypts the salt followed by the UTF-8 bytes of the value.
	 */
	public static byte[] encrypt(String algorithm, byte[] key, String value, byte[] salt) throws GeneralSecurityException {
		byte[] data = value.getBytes(StandardCharsets.UTF_8);
		byte[] salted = new byte[salt.length + data.length];
		System.arraycopy(salt, 0, salted, 0, salt.length);
		System.arraycopy(data, 0, salted, salt.length, data.length);
		return cipher(algorithm, key, Cipher.ENCRYPT_MODE).doFinal(salted);
	}

	/**
	 * Decrypts the data and drops the first saltLen bytes; the rest is read as UTF-8.
	 */
	public static String decrypt(String algorithm, byte[] key, byte[] encrypted, int saltLen) throws GeneralSecurityException {
		byte[] salted = cipher(algorithm, key, Cipher.DECRYPT_MODE).doFinal(encrypted);
		if (salted.length < saltLen) {
			throw new GeneralSecurityException("Decrypted value is shorter than its salt");
		}
		return new String(salted, saltLen, salted.length - saltLen, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(String algorithm, byte[] key, int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(mode, new SecretKeySpec(key, algorithm));
		return cipher;
	}

	private CryptoUtils() {
		throw new AssertionError(); // class shall not be instantiated
	}
}
