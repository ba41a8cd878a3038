/*
 * Unchecked exception that carries a message and optionally the underlying cause, so callers need
 * not declare it.
 */
package cz.drabevex.libs.restlet.auth;

public class VerifierException extends RuntimeException{
	public VerifierException(String message, Throwable exception) {
		super(message, exception);
	}

	public VerifierException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 6350301006130768084L;
}
