package cz.drabevex.libs.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fieldset grouping configuration values.
 * 
 *
 */
public class FieldSet {
	private String legend;
	private ArrayList<ConfigValue> fields = new ArrayList<ConfigValue>();
	private String description;
	/**
	 * Display conditions, field key to accepted values, attached to each field as it is added.
	 */
	private Map<String, String[]> displayIf = null;
	private String type;
	
	public FieldSet(String legend) {
		this.legend = legend;
	}

	/**
	 * Fields are looked up in keyToValue by key; the condition map is shared with the source, not
	 * copied. The copied fields already carry their own display conditions, so none are added.
	 */
	public FieldSet(FieldSet sf, Map<String, ConfigValue> keyToValue) {
		this.legend = sf.legend;
		this.description = sf.description;
		this.displayIf = sf.displayIf;
		this.type = sf.type;
		fields.ensureCapacity(sf.fields.size());
		for (ConfigValue srcVal : sf.fields) {
			fields.add(keyToValue.get(srcVal.getKey()));
		}
	}
	
	public String getLegend() {
		return legend;
	}

	/**
	 * Fields added before the first displayIf call get no conditions.
	 */
	public FieldSet addField(ConfigValue val) {
		if (displayIf != null)
			val.setDisplayIf(displayIf);
		fields.add(val);
		return this;
	}
	
	/**
	 * Returns the live list, so changes to it change this fieldset.
	 */
	public List<ConfigValue> getFields() {
		return fields;
	}

	public void setLegend(String legend) {
		this.legend = legend;
	}

	public FieldSet setDescription(String desc) {
		description = desc;
		return this;
	}

	public FieldSet setType(String type) {
		this.type = type;
		return this;
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * Adds a display condition: fields added afterwards are displayed only if the field given
	 * by fieldKey has one of the values in fieldVal.
	 */
	public FieldSet displayIf(String fieldKey, String...fieldVal) {
		Map<String, String[]> displayIf = getDisplayConds();
		// A repeated fieldKey replaces its earlier values.
		displayIf.put(fieldKey, fieldVal);
		return this;
	}

	private Map<String, String[]> getDisplayConds() {
		if (displayIf == null)
			displayIf = new TreeMap<String, String[]>();
		return displayIf;
	}

}
