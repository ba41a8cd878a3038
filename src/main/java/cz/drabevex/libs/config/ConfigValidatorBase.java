/*
 * Abstract starting point for validators; subclasses must implement validate themselves.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

public abstract class ConfigValidatorBase implements ConfigValidator {

	@Override
	public abstract boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg);
	
}
