/*
 * Local verifier that reports no stored secret for any identifier.
 */
package cz.drabevex.libs.restlet;

import org.restlet.security.LocalVerifier;

public class KShieldVerifier extends LocalVerifier {

	@Override
	public char[] getLocalSecret(final String identifier) {
		return null;
	}
}
