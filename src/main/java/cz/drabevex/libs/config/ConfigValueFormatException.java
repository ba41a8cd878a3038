/*
 * Signals a configuration value that could not be parsed. Each constructor fills in whatever it is
 * not given: the plain text "Invalid value format!", the localized key, or no cause.
 */
package cz.drabevex.libs.config;

public class ConfigValueFormatException extends ConfigValueException {
	private static final String CFG_ERR_VALUEFORMAT = "Invalid value format!";
	/**
	 * The "m:" prefix follows the same message-key form that ConfigValue builds for its label and
	 * description fallbacks.
	 */
	private static final String CFG_ERR_VALUEFORMAT_LOC = "m:cfg.err.valueformat";
	private static final long serialVersionUID = -6525368770654563602L;

	public ConfigValueFormatException(String key) {
		super(key, CFG_ERR_VALUEFORMAT, CFG_ERR_VALUEFORMAT_LOC);
	}

	public ConfigValueFormatException(String key, String message) {
		super(key, message, CFG_ERR_VALUEFORMAT_LOC);
	}

	public ConfigValueFormatException(String key, String message, String localizedMsg) {
		super(key, message, localizedMsg);
	}

	public ConfigValueFormatException(String key, String message, Throwable cause) {
		super(key, message, CFG_ERR_VALUEFORMAT_LOC, cause);
	}

	public ConfigValueFormatException(String key, String message, String localizedMsg, Throwable cause) {
		super(key, message, localizedMsg, cause);
	}
}
