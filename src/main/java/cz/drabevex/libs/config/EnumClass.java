/*
 * Adapts a Java enum class to EnumSource. It offers constant names as the selectable values,
 * optionally narrowed to a permitted subset, and supplies a default constant and message-style
 * resource keys for localization.
 */
package cz.drabevex.libs.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Helper class used to define enum source
 * 
 *
 * @param <T>
 */
public class EnumClass<T extends Enum<T>> implements EnumSource {
	private final Class<T> enumClass;
	private final T defaultValue;
	/**
	 * Null means every constant is permitted; otherwise getValues and hasValue admit only members
	 * of this set.
	 */
	private final Set<T> permittedValues;
	
	public EnumClass(Class<T> enumClass, T defaultValue) {
		this(enumClass, defaultValue, null);
	}
	
	public EnumClass(Class<T> enumClass, T defaultValue, Set<T> permittedValues) {
		this.enumClass = enumClass;
		this.defaultValue = defaultValue;	
		this.permittedValues = permittedValues;
	}
		
	@Override
	public String getDefaultValue() 
	{
		// Without a default the empty string is returned, and hasDefaultValue reports false.
		if (defaultValue != null) 
			return defaultValue.name();
		else
			return "";
	}

	@Override
	public String[] getValues() {
		T[] constants = enumClass.getEnumConstants();
		List<String> vals = new ArrayList<String>(constants.length);
		for (T enumValue : constants) {
			if (permittedValues == null || permittedValues.contains(enumValue))
				vals.add(enumValue.name());
		}
		return vals.toArray(new String[0]);
	}

	@Override
	public boolean hasValue(String value) {
		for (T et : enumClass.getEnumConstants()) {
			if (et.name().equals(value)) {
				return permittedValues == null || permittedValues.contains(et);
			}
		}
		return false;
	}

	@Override
	public String getLocalizedValue(String srcKey, String value) {
		// Builds a resource key rather than display text: srcKey "color" and value "RED" give
		// "m:color.RED".
		return "m:"+srcKey+"."+value;
	}

	@Override
	public boolean hasDefaultValue() {
		return defaultValue != null;
	}
	
}
