package cz.drabevex.libs.config;

/**
 * Configuration change that is refused as a whole, e.g. removing a section that is still in use.
 * The message is often an "m:" message key.
 */
public class ConfigInvalidException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigInvalidException(String message) {
		super(message);
	}
}
