package cz.drabevex.libs.config;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Schema entry for one configuration key. It holds UI and i18n metadata and passes parsing and
 * value storage to its ValueType. Setters return this so calls can be chained.
 */
public class ConfigValue {

	private boolean multiValue = false;
	private boolean required = false;
	private boolean hidden = false;
	private boolean readOnly = false;
	private boolean secret = false;
	private char multiValueSeparator = ',';

	private String description = null;
	private String label;

	private String valueDescription;
	private String valueLabel;

	private String key = null;
	private String editorType = "";
	private String editorAttrs;
	private String editorClass;
	private String fieldAttrs;
	private String fieldClass;

	private boolean disableOnHide;
	private String note;

	private ValueType type = null;

	private Map<String,String[]> displayIf  = null;

	private String example;

	private String itemClass;

	private ConfigSection section;
	private Map<String,Object> attributes;

	/**
	 * String value type
	 *
	 * @param key
	 */
	public ConfigValue(String key) {
		this.key = key;
		// A key with no explicit type becomes a plain string value.
		this.type = new StringValue(key);
	}

	public ConfigValue(String key, ValueType type) {
		this.key = key;
		this.type = type;
	}

	/**
	 * String value with default
	 *
	 * @param key
	 * @param defaultValue
	 */
	public ConfigValue(String key, String defaultValue) {
		this.key = key;
		this.type = new StringValue(key, defaultValue);
	}


	/**
	 * Integer value type with default
	 *
	 * @param key
	 * @param defaultValue
	 */
	public ConfigValue(String key, int defaultValue) {
		this.key = key;
		this.type = new IntValue(key, defaultValue);
	}


	/**
	 * Long value type with default
	 *
	 * @param key
	 * @param defaultValue
	 */
	public ConfigValue(String key, long defaultValue) {
		this.key = key;
		this.type = new LongValue(key, defaultValue);
	}

	/**
	 * Boolean value type with default
	 *
	 * @param key
	 * @param defaultValue
	 */
	public ConfigValue(String key, boolean defaultValue) {
		this(key, new BooleanValue(key, defaultValue));
	}


	/**
	 * Enum type based on Java enum
	 * @param key
	 * @param enumClass Java enum class
	 * @param defaultValue
	 */
	public <T extends Enum<T>> ConfigValue(String key, Class<T> enumClass, T defaultValue) {
		this(key, new EnumValue(key, new EnumClass(enumClass, defaultValue)));
	}

	/**
	 * Enum type based on i18n source message
	 * @param key
	 * @param srcKey source message container prefix (etc: cfg.mykey.lstProvider.lst)
	 * @param enumClass Java enum class
	 * @param defaultValue
	 */
	public <T extends Enum<T>> ConfigValue(String key, String srcKey, Class<T> enumClass, T defaultValue) {
		this(key, new EnumValue(key, srcKey, new EnumClass(enumClass, defaultValue)));
	}

	/**
	 * Enum type based on enum source
	 * @param key
	 * @param enumSrc enum source
	 */
	public ConfigValue(String key, EnumSource enumSrc) {
		this(key, new EnumValue(key, enumSrc));
	}

	/**
	 * Enum type based on i18n source message in enum source
	 * @param key
	 * @param srcKey source message container prefix (etc: cfg.mykey.lstProvider.lst)
	 * @param enumSrc enum source
	 */
	public ConfigValue(String key, String srcKey, EnumSource enumSrc) {
		this(key, new EnumValue(key, srcKey, enumSrc));
	}


	/**
	 * ConfigValue copy constructor.
	 *
	 * @param key
	 * @param src
	 */
	public ConfigValue(String key, ConfigValue src) {
		// The attributes and displayIf maps are shared with src, not duplicated, so a later set()
		// or displayIf() on either object affects both. The type is rebuilt for the new key
		// through copy(). The section is not copied, so the resource prefix falls back to "cfg."
		// until setSection is called.
		this.key = key;
		this.multiValue = src.multiValue;
		this.required = src.required;
		this.hidden = src.hidden;
		this.readOnly = src.readOnly;
		this.secret = src.secret;
		this.multiValueSeparator = src.multiValueSeparator;
		this.description = src.description;
		this.label = src.label;
		this.valueDescription = src.valueDescription;
		this.valueLabel = src.valueLabel;
		this.editorType = src.editorType;
		this.editorAttrs = src.editorAttrs;
		this.editorClass = src.editorClass;
		this.fieldAttrs = src.fieldAttrs;
		this.fieldClass = src.fieldClass;
		this.example = src.example;
		this.note = src.note;
		this.disableOnHide = src.disableOnHide;
		this.itemClass  =src.itemClass;
		this.attributes = src.attributes;

		this.type = src.type.copy(this.key);
		this.displayIf = src.displayIf;
	}

	public ConfigValue(String key, FileProvider prov) {
		this(key, new FileValue(key, prov));
	}

	public ConfigValue(String key, ConfigSection subSchema) {
		this(key, new ObjectValue(key, subSchema));
	}

	public ConfigValue(String key, ConfigSection subSchema, Class<?> objectClass) {
		this(key, new ObjectValue(key, subSchema, objectClass));
	}

	/**
	 * Example value for displaying in UI.
	 * @param example
	 * @return
	 */
	public ConfigValue setExample(String example) {
		this.example = example;
		return this;
	}

	/**
	 * Optional note displayed under field.
	 * @param note
	 * @return
	 */
	public ConfigValue setNote(String note) {
		this.note = note;
		return this;
	}

	/**
	 * Optional field custom human label
	 * @param label
	 * @return
	 */
	public ConfigValue setLabel(String label) {
		this.label = label;
		return this;
	}


	/**
	 * Optional field custom human readable description
	 * @param description
	 * @return
	 */
	public ConfigValue setDescription(String description) {
		this.description = description;
		return this;
	}


	/**
	 * Multi value (list of values)
	 * @return
	 */
	public ConfigValue setMultivalue() {
		this.multiValue = true;
		// The keys are built from the prefix at call time, so calling this before setSection bakes
		// in "cfg.". For example, key "hosts" gives "m:cfg.hosts.valueDesc". This overwrites any
		// earlier setValueDescription or setValueLabel.
		valueDescription = "m:"+getResourcePrefix() + key+".valueDesc";
		valueLabel = "m:"+getResourcePrefix() + key+".valueLabel";
		return this;
	}

	/**
	 * List of enum values
	 * @return
	 */
	public ConfigValue setEnumList() {
		// Wraps the current enum type, so it must follow one of the enum constructors. Any other
		// type throws UnsupportedOperationException.
		if (type instanceof EnumValue) {
			this.multiValue = true;
			type = new EnumList((EnumValue) type);
			return this;
		} else {
			throw new UnsupportedOperationException("Only EnumValue is supported for EnumList");
		}
	}

	/**
	 * Returns configuration prefix for i18n keys.
	 *
	 * @return
	 */
	public String getResourcePrefix() {
		// A value outside any section resolves its i18n keys under "cfg.".
		if (section != null) {
			return section.getResourcePrefix();
		}
		return "cfg.";
	}

	public ConfigValue setItemClass(String itemClass) {
		this.itemClass = itemClass;
		return this;
	}

	public ConfigValue setReadOnly() {
		this.readOnly = true;
		return this;
	}

	public ConfigValue setRequired() {
		this.required = true;
		return this;
	}

	public ConfigValue setOptional() {
		this.required = false;
		return this;
	}

	public boolean isOptional() {
		return !this.required;
	}

	public ConfigValue setHidden() {
		this.hidden = true;
		return this;
	}

	public ConfigValue setDisplayed() {
		this.hidden = false;
		return this;
	}

	public ConfigValue setSecret() {
		this.secret =true;
		return this;
	}

	public ConfigValue setSeparator(char sep) {
		this.multiValueSeparator = sep;
		return this;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Parses un-encrypted data
	 *
	 * @param prefix
	 * @param config
	 * @throws ConfigValueFormatException
	 * @throws ConfigValueMissingException
	 */

	public void parseValue(ConfigSection cs, String prefix, Properties config) throws ConfigValueFormatException, ConfigValueMissingException {
		// A required value counts as optional while it is hidden with disableOnHide set, so a
		// disabled hidden field never raises a missing-value error. Keep this rule the same as in
		// read().
		boolean req = (required && !(hidden && disableOnHide));
		type.parseValue(cs, config, prefix, req);
	}

	/**
	 * Parses optionally encrypted data
	 *
	 * @param prefix
	 * @param config
	 * @throws ConfigValueFormatException
	 * @throws ConfigValueMissingException
	 */

	public void read(ConfigSection cs, String prefix, Properties config) throws ConfigValueFormatException, ConfigValueMissingException {
		// Same required rule as parseValue.
		boolean req = (required && !(hidden && disableOnHide));
		type.read(cs, config, prefix, req);
	}

	/**
	 * Returns underlying type object
	 *
	 * @return
	 */
	public ValueType getType() {
		return type;
	}

	public String getValue() {
		return type.getValue();
	}

	/**
	 * Returns value or default value if value is null
	 *
	 * @return
	 */
	public String getEffectiveValue() {
		// The default is used only for null. An empty localized string is returned as is.
		String val = getLocalizedValue();
		if (val == null) {
			val = getDefaultValue();
		}
		return val;
	}

	public String getLocalizedValue() {
		return type.getLocalizedValue();
	}

	public String getDefaultValue() {
		return type.getDefaultValue();
	}

	/**
	 * Check whether field is hidden
	 * @return {@code  true} is field is hidden and therefore wouldn't be shown in UI
	 */
	public boolean isHidden() {
		return hidden;
	}


    /**
     * Check whether field is displayed
     * @return {@code  true} is field is displayed and therefore would be shown in UI
     */
    public boolean isDisplayed() {
        return !hidden;
    }

	/**
	 * Check whether the value should be hidden and therefore shouldn't be used in logs etc.
	 * @return
	 */
	public boolean isSecret() {
		return secret;
	}

	/**
	 * Check whether field is readonly
	 * @return {@code  true} is field is readonly
	 */
	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isMultivalue() {
		return multiValue;
	}

	public String getDescription() {
		// Without an explicit description, the message key is derived on each call, for example
		// "m:cfg.port.desc" for key "port".
		if (description != null) {
			return description;
		} else {
			return "m:"+getResourcePrefix() + key+".desc";
		}
	}

	public String getLabel() {
		if (label != null) {
			return label;
		} else {
			return "m:"+getResourcePrefix() + key+".label";
		}
	}

	public String getValueDescription() {
		// Stays null unless setMultivalue or setValueDescription was called.
		return valueDescription;
	}

	public ConfigValue setValueDescription(String valueDescription) {
		this.valueDescription = valueDescription;
		return this;
	}

	public String getValueLabel() {
		return valueLabel;
	}

	public ConfigValue setValueLabel(String valueLabel) {
		this.valueLabel = valueLabel;
		return this;
	}

	public char getMultiValueSeparator() {
		return multiValueSeparator;
	}

	public ConfigValue setMultiValueSeparator(char multiValueSeparator) {
		this.multiValueSeparator = multiValueSeparator;
		return this;
	}


	public void clear() {
		type.clear();
	}

	public String getEditorType() {
		return editorType;
	}

	public ConfigValue setEditorType(String editorType) {
		this.editorType = editorType;
		return this;
	}

	public String getEditorAttrs() {
		return editorAttrs;
	}

	public ConfigValue setEditorAttrs(String editorAttrs) {
		this.editorAttrs = editorAttrs;
		return this;
	}

	public String getEditorClass() {
		return editorClass;
	}

	public ConfigValue setEditorClass(String editorClass) {
		this.editorClass = editorClass;
		return this;
	}

	public ConfigValue set(String attrName, boolean enabled) {
		if (enabled) {
			// Stores Boolean objects, so is() returns them without parsing.
			getAttributes().put(attrName, Boolean.TRUE);
		} else {
			getAttributes().put(attrName, Boolean.FALSE);
		}
		return this;
	}

	public ConfigValue set(String attrName, String value) {
		// A null value removes the attribute, so has() is false afterwards.
		if (value != null) {
			getAttributes().put(attrName, value);
		} else {
			if (getAttributes().containsKey(attrName)) {
				getAttributes().remove(attrName);
			}
		}
		return this;
	}

	public Map<String,Object> getAttributes() {
		if (attributes == null) {
			// Created lazily. Even the read-only helpers get, has and is create the map.
			attributes = new HashMap<>(3);
		}
		return attributes;
	}

	public String get(String attrName, String defaultVal) {
		Object val = getAttributes().get(attrName);
		if (val != null) {
			return val.toString();
		} else {
			return defaultVal;
		}
	}

	public boolean has(String attrName) {
		return getAttributes().containsKey(attrName);
	}

	/**
	 * Non-Boolean values are parsed, so only "true" in any case gives true. A missing attribute
	 * gives false.
	 */
	public boolean is(String attrName) {
		Object val=  getAttributes().get(attrName);
		if (val instanceof Boolean) {
			return (Boolean)val;
		} else if (val != null) {
			return Boolean.parseBoolean(val.toString());
		} else {
			return false;
		}
	}


	public String getFieldAttrs() {
		return fieldAttrs;
	}

	public ConfigValue setFieldAttrs(String fieldAttrs) {
		this.fieldAttrs = fieldAttrs;
		return this;
	}

	public String getFieldClass() {
		return fieldClass;
	}

	public ConfigValue setFieldClass(String fieldClass) {
		this.fieldClass = fieldClass;
		return this;

	}

	public ConfigValue setDisableOnHide(boolean disableOnHide) {
		this.disableOnHide = disableOnHide;
		return this;
	}

	public boolean isEncrypted() {
		// Depends only on the type. setSecret does not make a value encrypted.
		return (this.type instanceof EncryptedValue);
	}

	public String getValue(char[] encryptionPassword) throws GeneralSecurityException {
		return type.getValue(encryptionPassword);
	}

	public ConfigValue displayIf(String fieldKey, String ...fieldVal) {
		// A repeated call for the same field key replaces its accepted values. The TreeMap keeps
		// conditions ordered by field key.
		getDisplayConds().put(fieldKey, fieldVal);
		return this;
	}

	private Map<String,String[]> getDisplayConds() {
		if (displayIf == null) {
			displayIf = new TreeMap<>();
		}
		return displayIf;
	}

	public void setDisplayIf( Map<String,String[]> src) {
		// Merges into the existing conditions. Entries from src replace entries with the same key.
		getDisplayConds().putAll(src);
	}

	public Map<String, String[]> getDisplayIf() {
		// Null until a condition has been added.
		return displayIf;
	}

	public ConfigValue copy( String targetKey) {
		return new ConfigValue(targetKey, this);
	}

    @Override
    public String toString() {
        return "ConfigValue [key=" + key + ", label=" + label + ", description=" + description + ", type=" + type.getClass().getName() + ", value=" + (secret ? "****" : type.getValue()) + "]";
    }

	public String getExample() {
		return example;
	}

	public String getNote() {
		return note;
	}

	public String getItemClass() {
		return itemClass;
	}

	public boolean isRequired() {
		return required;
	}

	public void setSection(ConfigSection section) {
		this.section = section;
	}

	public ConfigSection getSection() {
		return section;
	}

	public boolean isDisableOnHide() {
		return disableOnHide;
	}

}
