package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

/**
 *
 * Interface defining simple processor for config values.
 *
 *
 */
public interface ConfigValuesProcessor {
	
	/**
	 * Handle translating values to the other values used for processing
	 * 
	 * @param values
	 * @param messages
	 */
	void process(ConfigValues values, Messages messages);
	
}
