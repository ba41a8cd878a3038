/*
 * Encrypts strings into Base64 cookie values and decrypts them back with a symmetric algorithm
 * (AES by default), using a fresh random salt for each value. The key is 16 random bytes made at
 * construction, so a value decrypts only with an instance that holds the same key. Sharing values
 * across instances or restarts needs setSecretKey. setSecureCookie and getSecureCookie wrap these
 * two steps around CookieUtils.
 */
package cz.drabevex.libs.restlet;

import cz.drabevex.libs.crypto.RandomKeyGenerator;
import cz.drabevex.libs.util.CryptoUtils;

import java.security.GeneralSecurityException;

import org.restlet.Request;
import org.restlet.Response;
import cz.drabevex.libs.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionSecurity { 
	private static final Logger log = LoggerFactory.getLogger(SessionSecurity.class);

	private String cryptoAlogrithm = "AES";

	private byte[] secretKey;

	private int maxCookieAge = -1; // session cookies

	private final RandomKeyGenerator rnd;

	public static final int DEFAULT_SALT_LEN = 10;

	private int saltLen = DEFAULT_SALT_LEN;

	public SessionSecurity() {
		this(CryptoUtils.getRnd());
	}

	public SessionSecurity(RandomKeyGenerator rnd) {
		this.rnd = rnd;
		this.secretKey = rnd.createKey(16);
	}

	public String encrypt(String value) throws GeneralSecurityException {
		// A new salt of saltLen bytes is drawn on each call and handed to CryptoUtils.encrypt
		// together with the key.
		byte[] salt = rnd.createKey(saltLen);
		return Base64.encode(CryptoUtils.encrypt(cryptoAlogrithm, secretKey, value, salt), false);
	}


	public String decrypt(String encryptedValue) throws GeneralSecurityException {
		// A null input gives null, so a missing cookie reads as no value.
		if(encryptedValue == null)
			return null;
		String decrypted = null;

		byte[] encrypted = Base64.decode(encryptedValue);
		// Undecodable Base64 is logged at debug level and yields null rather than an exception.
		if(encrypted == null) {
			if(log.isDebugEnabled())
				log.debug("Cannot decode session value (invalid base64 value): " + encryptedValue);
		} else {
			// Input shorter than saltLen bytes (10 by default) cannot hold the salt, so it is
			// returned as null before CryptoUtils.decrypt sees it.
			if(encrypted.length < saltLen) {
				// too short to contain the salt - ignore it
				if(log.isDebugEnabled())
					log.debug("Ignorning empty session cookie: {}" + encryptedValue);
				return null;
			}
			decrypted = CryptoUtils.decrypt(cryptoAlogrithm, secretKey , encrypted , saltLen );
		}
		return decrypted;
	}

	public String getCryptoAlogrithm() {
		return cryptoAlogrithm;
	}

	public void setCryptoAlogrithm(String cryptoAlogrithm) {
		this.cryptoAlogrithm = cryptoAlogrithm;
	}

	public byte[] getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(byte[] secretKey) {
		this.secretKey = secretKey;
	}

	/**
	 * maxCookieAge (-1 unless changed) is passed through for every cookie written here.
	 */
	public void setSecureCookie(Response resp, String name, String value) throws GeneralSecurityException 	 {
		CookieUtils.setCookie(resp, name, encrypt(value), maxCookieAge);
	}
	
	public String getSecureCookie(Request request, String name) throws GeneralSecurityException  	 {
		String cookie = CookieUtils.getCookie(request, name);
		return decrypt(cookie);
	}
}
