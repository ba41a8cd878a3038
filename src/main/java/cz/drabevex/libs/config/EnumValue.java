/*
 * Holds one enum name whose permitted values, default and localized form all come from an
 * EnumSource. srcKey defaults to the value's own key and is what the source uses to build
 * localization keys.
 */
package cz.drabevex.libs.config;

/**
 * Single value selected from an enum source.
 *
 */
public class EnumValue extends AbstractValueType<String> {
	private final EnumSource enumSrc; 
	private String srcKey;
	
	public EnumValue(String key, EnumSource enumSrc) {
		this(key, key, enumSrc);
		// TODO: default value support ??
	}
	
	public EnumValue(String key, String srcKey, EnumSource enumSrc) {
		super(key);
		// TODO: default value support ??
		this.enumSrc = enumSrc;
		this.srcKey = srcKey;
	}
	
	public EnumValue(String key, EnumValue src) {
		super(key, src);
		// The copy localizes under the source's srcKey.
		this.srcKey = src.srcKey;
		this.enumSrc = src.enumSrc;
	}

	@Override
	protected boolean isEmpty(String val) {
		// Emptiness means "not permitted by the source", so any unknown name counts as empty.
		return ! enumSrc.hasValue(val);
	}

	@Override
	public boolean hasDefaultValue() {
		// A default counts only if the source also permits it.
		return ! isEmpty(enumSrc.getDefaultValue());
	}

	@Override
	public String getDefaultValue() {
		return enumSrc.getDefaultValue();
	}

	public String[] getValues() {
		return enumSrc.getValues();
	}	
	
	@Override
	public String getLocalizedValue() {
		return enumSrc.getLocalizedValue(srcKey, getValue());
	}

	public String getLocalizedValue(String value) {
		return enumSrc.getLocalizedValue(srcKey, value);
	}
	
	@Override
	public ValueType copy(String newKey) {
		return new EnumValue(newKey, this);
	}

	public EnumSource getEnumSrc() {
		return enumSrc;
	}

	@Override
	protected String formatValue(String val) {
		return val;
	}

	@Override
	protected String parseValue(String val) throws ConfigValueFormatException {
		// Unknown names are stored as the empty string instead of raising an error, so "X" becomes
		// "".
		return enumSrc.hasValue(val) ? val : "";
	}

}
