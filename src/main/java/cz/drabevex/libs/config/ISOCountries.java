/*
 * Offers the JDK's two-letter ISO 3166 country codes as enum values, with no default. Each code is
 * its own localized name, and hasValue accepts any string, even one not in the list.
 */
package cz.drabevex.libs.config;

import java.util.Locale;

/**
 * ISO countries definition as enum source.
 * 
 */
public class ISOCountries implements EnumSource {

	@Override
	public String getDefaultValue() {
		return null;
	}

	@Override
	public String getLocalizedValue(String srcKey, String value) {
		return value;
	}

	@Override
	public String[] getValues() {
		return Locale.getISOCountries();
	}

	@Override
	public boolean hasDefaultValue() {
		return false;
	}

	@Override
	public boolean hasValue(String value) {
		return true;
	}

}
