/*
 * Integer setting kept as text: parseValue trims and converts, formatValue renders null as empty,
 * and blank text reads as zero.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.util.ValueUtil;

/**
 * Integer value 
 *
 */
public class IntValue extends AbstractValueType<Integer> {

	public IntValue(String key) {
		this(key, 0);
	}
	
	public IntValue(String key, int defaultValue) {
		super(key, defaultValue);
	}

	public IntValue(String key, IntValue src) {
		super(key, src);
	}

	/**
	 * Falls back to the default, then to zero, so an unset value never throws.
	 */
	public int intValue() {
		return value != null ? value.intValue() 
			: (defaultValue != null ? defaultValue.intValue() : 0);
	}
	
	@Override
	public ValueType copy(String newKey) {
		return new IntValue(newKey, this);
	}
	

	@Override
	protected boolean isEmpty(String val) {
		return ValueUtil.isBlank(val);
	}

	@Override
	protected String formatValue(Integer val) {
		return val != null ? Integer.toString(val) : "";
	}

	@Override
	protected Integer parseValue(String val) throws ConfigValueFormatException {
		// Blank input yields 0, not the default: "  " parses to 0.
		if (isEmpty(val))
			return 0;
		try {
			return Integer.valueOf(val.trim());
		} 
		catch (NumberFormatException e) {
			throw new ConfigValueFormatException(key, "Configuration value '"+key+"' has invalid format: '"+val+"'!");
		}
	}
}
