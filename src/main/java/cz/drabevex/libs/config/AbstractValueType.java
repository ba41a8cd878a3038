/*
 * Base for typed configuration values: raw text is read from Properties under prefix plus key,
 * converted by the subclass's parseValue into T, and formatted back to text by formatValue; an
 * unset value falls back to the default.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.util.ValueUtil;

import java.security.GeneralSecurityException;
import java.util.Properties;

public abstract class AbstractValueType<T> implements ValueType {
	
	protected final String key;
	protected final T defaultValue;
	protected T value;
	
	public AbstractValueType(String key) {
		this.key = key;
		this.defaultValue = null;
	}

	public AbstractValueType(String key,T defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	public AbstractValueType(String key,AbstractValueType<T> src) {
		this.key = key;
		this.defaultValue = src.defaultValue;
		this.value = src.value;
	}

	@Override
	public String parseValue(ConfigSection cs, Properties config, String prefix, boolean required) throws ConfigValueMissingException {
		// For prefix "db." and key "port" this reads the property "db.port".
		String ret = config.getProperty(prefix + key);
		// A missing or empty entry is an error only when the value is required and no default
		// exists.
		if (required && (!hasDefaultValue()) && isEmpty(ret)) {
			throw new ConfigValueMissingException(key,"Configuration value '" + prefix + key + "' is missing!");
		}
		return ret;
	}

	@Override
	public void read(ConfigSection cs, Properties config, String prefix, boolean required) throws ConfigValueMissingException, ConfigValueFormatException {
		set(parseValue(cs,config,prefix,required));
	}

	protected boolean isEmpty(String val) {
		return ValueUtil.isEmpty(val);
	}

	protected boolean hasDefaultValue() {
		return defaultValue != null;
	}

	@Override
	public String getDefaultValue() {
		return formatValue(defaultValue);
	}

	@Override
	public void clear() {
		value = null;
	}

	@Override
	public void set(String val) throws ConfigValueFormatException {
		// Empty text clears the value, so getValue falls back to the default.
		if (isEmpty(val)) {
			value = null;
		} else {
			value = parseValue(val);
		}
	}

	/**
	 * The password is not used here; the plain value is returned.
	 */
	@Override
	public String getValue(char[] encryptionPassword) throws GeneralSecurityException {
		return getValue();
	}

	@Override
	public String getValue() {
		// With neither a value nor a default, formatValue receives null, so the result depends on
		// the subclass.
		if (value == null) {
			return getDefaultValue();
		} else {
			return formatValue(value);
		}
	}

	@Override
	public void set(String value, char[] encryptionPassword) throws GeneralSecurityException, ConfigValueFormatException {
		set(value);
	}

	@Override
	public String getLocalizedValue() {
		return getValue();
	}

	protected abstract String formatValue(T val);
	protected abstract T parseValue(String val) throws ConfigValueFormatException;

	
}
