/*
 * Validates a config section, signalling failure by throwing ConfigInvalidException.
 */
package cz.drabevex.libs.config;

public interface ConfigRemoveValidator {

	public void validate(Config config, ConfigSection section) throws ConfigInvalidException;
}
