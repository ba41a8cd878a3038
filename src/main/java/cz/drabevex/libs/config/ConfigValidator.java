/*
 * Checks a section's values against a rule and returns true when they pass.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

public interface ConfigValidator {

	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg);
}
