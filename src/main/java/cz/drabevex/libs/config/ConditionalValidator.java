/*
 * Runs the wrapped validator only when a key's value meets a condition; otherwise it reports the
 * values as valid.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

public class ConditionalValidator implements ConfigValidator{

	private final String key;
	private final ConfigValidator next;
	private boolean negate;
	private String value = null;

	public ConditionalValidator(String key,ConfigValidator next) {
		this.key = key;
		this.next = next;
	}

	public ConditionalValidator(String key, String value,ConfigValidator next) {
		this.key = key;
		this.value = value;
		this.next = next;
	}

	/**
	 * Inverts every test, the Boolean one as well as the String one.
	 */
	public ConditionalValidator negate(){
		negate = true;
		return this;
	}
	private boolean getValue(boolean v){
		if (negate) {
			return !v;
		} else {
			return v;
		}
	}
	
	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		// Values that are neither Boolean nor String keep this false and so fail validation.
		boolean ret = false;
		Object o = values.getValue(key);
		if (o != null) {
			if (o instanceof Boolean) {
				if (getValue((Boolean) o)) {
					ret = next.validate(config, section, values, msg);
				} else {
					// Condition does not apply, treated as valid
					ret = true;
				}
			} else if (o instanceof String) {
				// Without an expected value the condition is non-empty text, otherwise exact
				// equality; for example, with value "smtp" and negate set, a stored "smtp" skips
				// next and returns true.
				if (value == null ? getValue(! ((String)o).isEmpty()) : getValue(((String)o).equals(value))) {
					ret = next.validate(config, section, values, msg);
				} else {
					// Condition does not apply, treated as valid
					ret = true;
				}
			}
		} else {
			// Condition does not apply, treated as valid
			ret = true;
		}
		return ret;
	}

}
