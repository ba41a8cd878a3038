/*
 * Checks that SessionSecurity encryption of a cookie value round-trips, gives a different result
 * on each call, and does not return the original text once the ciphertext is altered.
 */
package cz.drabevex.libs.restlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

class SessionSecurityTest {

	@Test
	void cookieValuesRoundTripAndChangedOnesAreNotRead() throws Exception {
		SessionSecurity ss = new SessionSecurity();
		String encrypted = ss.encrypt("jdoe,admins");
		assertNotEquals(encrypted, ss.encrypt("jdoe,admins"));
		assertEquals("jdoe,admins", ss.decrypt(encrypted));

		char[] chars = encrypted.toCharArray();
		// Picks the last character before any Base64 padding and changes the one two places before
		// it. Swapping between A and B guarantees that the character changes.
		int last = encrypted.indexOf('=') > 0 ? encrypted.indexOf('=') - 1 : chars.length - 1;
		chars[last - 2] = chars[last - 2] == 'A' ? 'B' : 'A';
		String changed = null;
		// Either an exception or a different result is accepted; only getting the original text
		// back fails the test.
		try {
			changed = ss.decrypt(new String(chars));
		} catch (GeneralSecurityException e) {
			// refused
		}
		assertNotEquals("jdoe,admins", changed);
		// Input that is not Base64, and a short input given to a new instance, both give null.
		assertNull(ss.decrypt("not base64 !"));
		assertNull(new SessionSecurity().decrypt("AAAA"));
	}
}
