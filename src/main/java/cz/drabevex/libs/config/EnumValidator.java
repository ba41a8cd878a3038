package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.util.Localized;

/**
 * Generic validation of Enum type
 * Takes value of key and if it's valid Enum of given type -> result is true. 
 * 
 *
 * @param <EnumType>
 */
public class EnumValidator<EnumType extends Enum<EnumType>> implements ConfigValidator {
	protected Class<EnumType> enumClass;
	protected String key;

	public EnumValidator(String key, Class<EnumType> enumClass) {
		this.enumClass = enumClass;
		this.key = key;
	}

	@Override
	public boolean validate(Config config, ConfigSection section,
			ConfigValues values, Messages msg) {
		boolean result = false;
		String value = null;
		// Any failure, including a null value, which Enum.valueOf rejects, is reported and returns
		// false instead of throwing.
		try {
			value = values.get(key);
			// Only an exact, case-sensitive constant name passes.
			Enum.valueOf(enumClass, value);
			result = true;
		} catch (Exception e) {
			msg.addError(key, Localized.msg("m:enum.validation.failed", value));
		}
		return result;
	}

}
