/*
 * Checks that the integer stored under a key lies in an inclusive range. It records an error
 * message for a value out of range, badly formatted or missing, and returns false in those cases.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

/**
 * Validates that the configuration value stored for given key is number in the given range.
 * 
 *
 */
public class IntValueValidator implements ConfigValidator {
	private String key;
	private int min;
	private int max;

	public IntValueValidator(String key, int min, int max) {
		this.key = key;
		this.min = min;
		this.max = max;
	}

	@Override
	public boolean validate(Config config, ConfigSection section,
		ConfigValues values, Messages msg) {
			boolean ret = false;
			try {
				int val = values.getInt(key);
				// Both bounds are inclusive: with min 1 and max 10, both 1 and 10 pass and 11
				// fails.
				if (val >= min && val <= max)
					ret = true;
				else {
					msg.addError(key, "Value must be in range "+min+" - "+max+"!").t("cfg.err.intrange", min, max);
				}
			}
			catch (ConfigValueFormatException e) {
				msg.addError(key, "Invalid value format!");
			}
			catch (ConfigValueMissingException e) {
				msg.addError(key, "Missing value!");
			}
			return ret;
	}

}
