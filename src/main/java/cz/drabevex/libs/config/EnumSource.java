package cz.drabevex.libs.config;

/**
 * Defines possible selection enumeration values, default and localized names.
 *   
 *
 */
public interface EnumSource {

	/**
	 * Values offered for selection; hasValue decides acceptance and may accept values outside this
	 * list.
	 */
	String[] getValues();
	
	boolean hasDefaultValue();

	String getDefaultValue();

	/** @return true if the value is one of the permitted values */
	boolean hasValue(String value);

	/** 
	 * Returns localized name (or resource key for it) of the given value.
	 */
	String getLocalizedValue(String srcKey, String value);

}
