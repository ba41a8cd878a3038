/*
 * Stores a list of enum names as one comma-separated string through Multivalue. The wrapped
 * EnumValue supplies the key and decides, for each item, whether it is empty and how it is
 * localized.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.util.ValueUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi value of Enum
 * 
 *
 */
public class EnumList extends AbstractValueType<List<String>> {

	private final EnumValue type;
	

	public EnumList(EnumValue type) {
		super(type.key);
		this.type = type;
	}
	
	public EnumList(String key, EnumList src) {
		super(key, src);
		// The item type is also copied under the new key, keeping the source's enum source and
		// localization key.
		type = (EnumValue) src.type.copy(key);
	}

	@Override
	public boolean isEmpty(String val) {
		if (ValueUtil.isEmpty(val))
			return true;
		// The whole list counts as empty if any single item is not permitted: "A,X", where X is
		// unknown, is empty.
		for (String s : parseValue(val)) {
			if (type.isEmpty(s))
				return true;
		}
		return false;
	}

	@Override
	public ValueType copy(String newKey) {
		return new EnumList(newKey, this);
	}

	public EnumValue getEnumType() {
		return type;
	}
	
	@Override
	public String getLocalizedValue() {
		if (value == null || value.isEmpty())
			return "";
		List<String> localized = new ArrayList<String>(value.size());
		for (String val : value) {
			localized.add(getLocalizedValue(val));
		}
		return formatValue(localized);
	}
	
	public String getLocalizedValue(String val) {
		return type.getLocalizedValue(val);
	}

	@Override
	protected String formatValue(List<String> val) {
		return val != null ? Multivalue.make(val, ',') : null;
	}

	@Override
	protected List<String> parseValue(String val) {
		return ValueUtil.isNotEmpty(val) ? Multivalue.parse(val, ',') : null;
	}

}
