/*
 * Signals that a mandatory configuration value is absent. Constructors fill in the public plain
 * and localized defaults when they are not given, so other code can reuse the same texts.
 */
package cz.drabevex.libs.config;

public class ConfigValueMissingException extends ConfigValueException {
	public static final String CFG_ERR_VALUEMISSING = "Missing mandatory value!";
	public static final String CFG_ERR_VALUEMISSING_LOC = "m:cfg.err.valuemissing";

	private static final long serialVersionUID = -2126721508654812465L;

	public ConfigValueMissingException(String key) {
		super(key, CFG_ERR_VALUEMISSING, CFG_ERR_VALUEMISSING_LOC);
	}

	public ConfigValueMissingException(String key, String message) {
		super(key, message, CFG_ERR_VALUEMISSING_LOC);
	}

	public ConfigValueMissingException(String key, String message, String exceptionLoc) {
		super(key, message, exceptionLoc);
	}

	public ConfigValueMissingException(String key, String message, Throwable cause) {
		super(key, message, CFG_ERR_VALUEMISSING_LOC, cause);
	}

	/**
	 * Unlike the superclass, this overload takes the localized message last, after the cause, and
	 * swaps them back when passing them up.
	 */
	public ConfigValueMissingException(String key, String message, Throwable cause, String exceptionLoc) {
		super(key, message, exceptionLoc, cause);
	}
}
