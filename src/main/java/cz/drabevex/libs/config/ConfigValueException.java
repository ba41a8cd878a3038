/*
 * Checked exception for a bad configuration value that keeps the offending key and a separate
 * localized message, which getLocalizedMessage returns instead of the plain message.
 */
package cz.drabevex.libs.config;

public class ConfigValueException extends Exception {

	private static final long serialVersionUID = 1705797666131849323L;
	
	protected final String key;
	protected final String localizedMsg;

	/**
	 * The plain message also serves as the localized one.
	 */
	public ConfigValueException(String key, String message) {
		this(key, message, message);
	}


	public ConfigValueException(String key, String message, String localizedMsg) {
		this(key, message, localizedMsg, null);
	}

	
	public ConfigValueException(String key, String message, String localizedMsg, Throwable exception) {
		super(message, exception);
		this.key = key;
		this.localizedMsg = localizedMsg;
	}
	
	public String getKey() {
		return key;
	}

	@Override
	public String getLocalizedMessage() {
		return localizedMsg;
	}
}
