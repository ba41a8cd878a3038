package cz.drabevex.libs.crypto;

import cz.drabevex.libs.util.Base64;
import cz.drabevex.libs.util.CryptoUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption of string values: a PBKDF2 key and AES-GCM. The Base64 text holds the
 * random salt, the IV and the cipher text, so it is safe to store in a properties file.
 */
public final class PBE {

	private static final int SALT_LEN = 16;
	private static final int IV_LEN = 12;
	private static final int ITERATIONS = 65536;
	private static final int KEY_BITS = 256;
	private static final int TAG_BITS = 128;

	public static String encrypt(String value, char[] password) throws GeneralSecurityException {
		byte[] salt = CryptoUtils.getRnd().createKey(SALT_LEN);
		byte[] iv = CryptoUtils.getRnd().createKey(IV_LEN);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeBytes(ByteBuffer.allocate(SALT_LEN + IV_LEN + encrypted.length).put(salt).put(iv).put(encrypted).array());
	}

	/**
	 * A wrong password or damaged text throws GeneralSecurityException.
	 */
	public static String decrypt(String encrypted, char[] password) throws GeneralSecurityException {
		byte[] data = Base64.decode(encrypted);
		if (data == null || data.length < SALT_LEN + IV_LEN) {
			throw new GeneralSecurityException("Invalid encrypted value");
		}
		ByteBuffer buffer = ByteBuffer.wrap(data);
		byte[] salt = new byte[SALT_LEN];
		byte[] iv = new byte[IV_LEN];
		buffer.get(salt).get(iv);
		byte[] plain = cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(data, SALT_LEN + IV_LEN, data.length - SALT_LEN - IV_LEN);
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, char[] password, byte[] salt, byte[] iv) throws GeneralSecurityException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		byte[] key = factory.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, KEY_BITS)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
		return cipher;
	}

	private PBE() {
		throw new AssertionError(); // class shall not be instantiated
	}
}
