package cz.drabevex.libs.config;

import com.fasterxml.jackson.core.JsonGenerator;

import cz.drabevex.libs.config.json.JsonUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds configuration values and provides methods for values retrieval.
 * <p>Typically each {@link ConfigSection} has a separate ConfigValues instance where configuration property
 * values are added.</p>
 */
public class ConfigValues {
	private static final Logger log = LoggerFactory.getLogger(ConfigValues.class);
	
	/** Configuration */
	private final Config config;
	/** Values */
	private final Map<String, Object> values;
	/**
	 * Optional section whose value definitions take precedence over the global ones; null when
	 * built with the two-argument constructor.
	 */
	private final ConfigSection cs;
	
	/**
	 * Maps configuration object
	 * @param config Configuration object
	 * @param cs ConfigSection object
	 * @param values Values to be mapped to configuration
	 */
	public ConfigValues(Config config, ConfigSection cs, Map<String, Object> values) {
		this.config = config;
		this.cs = cs;
		// The map is kept, not copied, so set, remove and addPrefix change the caller's map, and
		// getValues() returns that same map.
		this.values = values;
	}
	
	/**
	 * Maps configuration object
	 * @param config Configuration object
	 * @param values Values to be mapped to configuration
	 */
	public ConfigValues(Config config, Map<String, Object> values) {
		this.config = config;
		this.cs = null;
		this.values = values;
	}

	/**
	 * Accepts a String holding a decimal integer, or an Integer; any other type is a format error.
	 * A missing value is an error unless its definition is optional, in which case the
	 * definition's default is parsed, and a default that does not parse leaves 0.
	 */
	public int getInt(String key) throws ConfigValueFormatException, ConfigValueMissingException {
		int ret = 0;
		Object valueObj = values.get(key);
    	ConfigValue valueDef = getValueDef(key);
		if (valueObj != null) {
			if (valueObj instanceof String) {
				String val = (String)valueObj;
				try {
					ret = Integer.parseInt(val);
				} catch (NumberFormatException e) {
					throw new ConfigValueFormatException(key, "Invalid '" + key + "' value '" + val + "'! (Must be a number)");
				}			
			} else if (valueObj instanceof Integer) {
				ret = ((Integer)valueObj).intValue();
			} else {
				throw new ConfigValueFormatException(key, "Invalid '" + key + "' value! (should be String is a '" + valueObj.getClass().getName() + "')");
			}
		} else {
			if (valueDef == null || !valueDef.isOptional()) {
				throw new ConfigValueMissingException(key, "Missing '" + key + "' value!");
			}
			try {
				ret = Integer.parseInt(valueDef.getDefaultValue());
			} catch (Exception e) {
			}
		}
		
		return ret;
	}
	
	/**
	 * Looks in the section first and then in the config, so a section definition hides a global
	 * one with the same key.
	 */
	private ConfigValue getValueDef(String key) {
		ConfigValue valueDef = null;
		if (cs != null) valueDef = cs.getValue(key);
		if (valueDef == null) valueDef = config.getValue(key);
		return valueDef;
	}

	/**
	 * Same rules as getInt, but Long is also accepted; an Integer is widened, e.g. 42 becomes 42L.
	 */
	public long getLong(String key) throws ConfigValueFormatException, ConfigValueMissingException {
		long ret = 0;
		Object valueObj = values.get(key);
    	ConfigValue valueDef = getValueDef(key);
		if (valueObj != null) {
			if (valueObj instanceof String) {
				String val = (String)valueObj;
				try {
					ret = Long.parseLong(val);
				} catch (NumberFormatException e) {
					throw new ConfigValueFormatException(key, "Invalid '" + key + "' value '" + val + "'! (Must be a number)");
				}			
			} else if (valueObj instanceof Integer) {
				ret = ((Integer)valueObj).longValue();
			} else if (valueObj instanceof Long) {
				ret = ((Long)valueObj).longValue();
			} else {
				throw new ConfigValueFormatException(key, "Invalid '" + key + "' value! (should be String is a '" + valueObj.getClass().getName() + "')");
			}
		} else {
			if (valueDef == null || !valueDef.isOptional()) {
				throw new ConfigValueMissingException(key, "Missing '" + key + "' value!");
			}
			try {
				ret = Long.parseLong(valueDef.getDefaultValue());
			} catch (Exception e) {
			}
		}
		
		return ret;
	}

	public void set(String key, Object value) {
		values.put(key, value);
	}

	/**
	 * Only String values pass, so a number or list stored under the key is a format error. A
	 * missing value with no definition, or with a non-optional one, is a missing-value error.
	 */
	public String get(String name) throws ConfigValueFormatException, ConfigValueMissingException {
		String ret = "";
		Object valueObj = values.get(name);
    	ConfigValue valueDef = getValueDef(name);
		if (valueObj != null) {
			if (valueObj instanceof String) {
				ret = (String)valueObj;
			} else {
				throw new ConfigValueFormatException(name, "Invalid '" + name + "' value! (should be String is a '" + valueObj.getClass().getName() + "')");
			}
		} else {
			if (valueDef == null || !valueDef.isOptional()) {
				throw new ConfigValueMissingException(name, "Missing '" + name + "' value!");
			}
			ret = valueDef.getDefaultValue();
		}
		return ret;
	}

	/**
	 * Returns value as object
	 * @param key key
	 * @return stored value object or {@code null}
	 */
	public Object getValue(String key) {
		return values.get(key);
	}

	/**
	 * Returns values in JSON format.
	 * For secret properties (password, pin) "****" is returned for value.
	 */
	@Override
	public String toString() {
			if (values != null) {
				try (StringWriter out = new StringWriter(500)) {
					try (JsonGenerator gen = JsonUtils.createGenerator(out)) {
						// Keys whose definition is secret or encrypted are masked. Keys with no
						// definition are still written, as their toString text or null.
						gen.writeStartObject();
						for (String key : values.keySet()) {
							ConfigValue val = getValueDef(key);
							if (val != null) {
								if ((val.isSecret()) || (val.isEncrypted())) {
									gen.writeStringField(key, "****");
								} else {
									gen.writeStringField(key, getStringValue(key));
								}
							} else {
								gen.writeObjectField(key, getStringValue(key));
							}
						}
						gen.writeEndObject();
						gen.flush();
						return out.toString();
					}
				} catch (Exception e) {
					// Any serialization failure yields "{}" instead of escaping toString.
					log.debug("Error serializing configuration values: " + e.getMessage(), e);
					return "{}";
				}
			}
		return "{}";
	}
	
	/*
	 * Returns string value
	 */
	private String getStringValue(String key) {
		Object val = values.get(key);
		if (val != null) return val.toString();
		return null;
	}

	/**
	 * Removes a value
	 * @param key
	 */
	public void remove(String key) {
		values.remove(key);
	}

	/**
	 * Add prefix to all keys in values
	 * @param prefix property key prefix
	 */
	public void addPrefix(String prefix) {
		// Keys are copied to an array first, because putting and removing while iterating keySet
		// fails on the usual map implementations. Example: prefix "db." turns "host" into
		// "db.host".
		// The values are taken out first, so an empty prefix or a prefixed key equal to another key
		// loses nothing.
		String[] keys = values.keySet().toArray(new String[values.size()]);
		Map<String, Object> old = new HashMap<>(values);
		values.clear();
		for (String key : keys) {
			Object val = old.get(key);
			values.put(prefix + key, val);
		}
	}

	/**
	 * Returns boolean value
	 * @param key name of the property
	 * @return boolean value
	 * @throws ConfigValueFormatException If configuration value is in invalid format
	 * @throws ConfigValueMissingException If configuration value is not set
	 */
	public boolean getBoolean(String key) throws ConfigValueFormatException, ConfigValueMissingException {
		// A String goes through Boolean.parseBoolean, so only "true" in any letter case gives
		// true; other text gives false rather than a format error. An Integer is true when it is
		// non-zero.
		boolean ret = false;
		Object valueObj = values.get(key);
    	ConfigValue valueDef = getValueDef(key);
		if (valueObj != null) {
			if (valueObj instanceof String) {
				ret = Boolean.parseBoolean((String)valueObj);
			} else if (valueObj instanceof Integer) {
				ret = ((Integer)valueObj).intValue() != 0;
			} else if (valueObj instanceof Boolean) {
				ret = (Boolean)valueObj;
			} else {
				throw new ConfigValueFormatException(key, "Invalid '" + key + "' value! (should be String is a '" + valueObj.getClass().getName() + "')");
			}
		} else {
			if (valueDef == null || !valueDef.isOptional()) {
				throw new ConfigValueMissingException(key, "Missing '" + key + "' value!");
			}
			try {
				ret = Boolean.parseBoolean(valueDef.getDefaultValue());
			} catch (Exception e) {
			}
		}
		return ret;
	}

	/**
	 * Returns internal map of values
	 * @return map of values
	 */
	public Map<String, Object> getValues() {
		return values;
	}

	/**
	 * Returns list of strings value for given key
	 * @param key Name of the configuration value
	 * @return List of strings
	 * @throws ConfigValueMissingException If configuration value is not set
	 */
	public List<String> getValues(String key) throws ConfigValueMissingException {
		// Never returns null: a missing key throws, with no fallback to a definition default. A
		// List gives one string per element, with Map elements serialized as JSON; a single value
		// gives a one-element list.
		List<String> ret = null;
		Object obj = values.get(key);
		if (obj != null) {
			ret = new ArrayList<String>();
			if (obj instanceof List) {
				List<Object> olist = (List<Object>)obj;
				for (Object v : olist) {
					String strVal;
					if (v == null) {
						// a null element gives no string, as Multivalue.make writes none
						continue;
					} else if (v instanceof Map) {
						strVal = JsonUtils.serializeObjectValue((Map<String, Object>)v);
					} else {
						strVal = v.toString();
					}
					ret.add(strVal);
				}
			} else {
				ret.add(obj.toString());
			}
		} else {
			throw new ConfigValueMissingException(key, "Missing '" + key + "' value!");			
		}
		return ret;
	}

	/**
	 * Returns list of objects from string values - each object value must be in JSON format
	 * @param key Name of the configuration value
	 * @param type Class of the objects in the list
	 * @param <T> Type of the object values - inferred from type
	 * @return List of objects of type type
	 * @throws ConfigValueFormatException If configuration value is in invalid format
	 * @throws ConfigValueMissingException If configuration value is not set
	 */
	public <T> List<T> getObjects(String key, Class<T> type) throws ConfigValueFormatException, ConfigValueMissingException {
		List<T> ret = null;
		List<String> vals = getValues(key);
		if (vals != null) {
			ret = new ArrayList<>(vals.size());
			for (String val : vals) {
				// Each element must be JSON for the given type. The first element that parses to
				// null fails the whole call, so a partial list is never returned.
				T obj = JsonUtils.parseObjectValue(val, type);
				if (obj != null) {
					ret.add(obj);
				} else {
					throw new ConfigValueFormatException(key, "Invalid '" + key + "' value! (should be " + type.getName() + "!)");
				}
			}
		}
		return ret;
	}

	/**
	 * Returns Config object
	 * @return Config object
	 */
	public Config getConfig() {
		return config;
	}
}
