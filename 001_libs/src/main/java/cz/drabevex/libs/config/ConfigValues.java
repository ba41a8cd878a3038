package cz.drabevex.libs.config;

import com.fasterxml.jackson.core.JsonGenerator;

import cz.drabevex.libs.config.json.JsonUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object containing configuration values app up config for certain processing.
 *
 *
 */
public class ConfigValues {
	
	private static final Logger log = LoggerFactory.getLogger(ConfigValues.class);
	
	private final Config config;
	private final Map<String,Object> values;
	private final ConfigSection cs;
	
	public ConfigValues(Config config, ConfigSection cs, Map<String,Object> values) {
		this.config = config;
		this.cs=cs;
		this.values=values;
	}
	
	public ConfigValues(Config config, Map<String,Object> values) {
		this.config = config;
		this.cs=null;
		this.values=values;
	}
	
	/**
	 * Accepts a String or an Integer. Other types raise a format error. An absent optional value
	 * falls back to the parsed default, or 0 if that default is null or not numeric.
	 */
	public int getInt(String key) throws ConfigValueFormatException, ConfigValueMissingException {
		
		int ret=0;
		Object strObj=values.get(key);
		ConfigValue valueDef=getValueDef(key);
		
		if (strObj != null) {
			if (!(strObj instanceof String)) {
				if (strObj instanceof Integer) {
					return ((Integer)strObj).intValue();
				} else {
					throw new ConfigValueFormatException(key, "Invalid '"+key+"' value! (should be String is a '"+strObj.getClass().getName()+"')");
				}
			}
			String val=(String)strObj;
			try {
				// Surrounding whitespace or a value outside the int range also becomes a format
				// error.
				ret=Integer.parseInt(val);
			} catch (NumberFormatException e) {
				throw new ConfigValueFormatException(key,"Invalid '"+key+"' value '"+val+"'! (Must be a number)");
			}
		} else {
			
			if (!valueDef.isOptional()) {
				throw new ConfigValueMissingException(key,"Missing '"+key+"' value!");
			}else {
				try {
					ret=Integer.parseInt(valueDef.getDefaultValue());
				}catch (Exception e) {}
			}
		}
		return ret;
	}
	
	/**
	 * A definition in this section wins over the config-wide one. Returns null if neither defines
	 * the key.
	 */
	private ConfigValue getValueDef(String key) {
		ConfigValue valueDef=null;
		if (this.cs != null) {
			valueDef=cs.getValue(key);
		}
		if (valueDef == null) {
			valueDef= this.config.getValue(key);
		}
		return valueDef;
	}

	/**
	 * Same rules as getInt. Integer is widened, and Long is returned unchanged.
	 */
	public long getLong(String key) throws ConfigValueFormatException, ConfigValueMissingException {
		long ret=0L;
		Object valueObj = values.get(key);
		ConfigValue valueDef = getValueDef(key);
		
		if (valueObj != null) {
			if (!(valueObj instanceof String)) {
				if (valueObj instanceof Integer) {
					return ((Integer)valueObj).longValue();
				} else if (valueObj instanceof Long) {
					return ((Long)valueObj).longValue();
				} else {
					throw new ConfigValueFormatException(key, "Invalid '"+key+"' value! (should be String is a '"+valueObj.getClass().getName()+"')");
				}
			}
			String val=(String)valueObj;
			try {
				ret=Long.parseLong(val);
			} catch (NumberFormatException e) {
				throw new ConfigValueFormatException(key,"Invalid '"+key+"' value '"+val+"'! (Must be a number)");
			}
		} else {
			
			if (!valueDef.isOptional()) {
				throw new ConfigValueMissingException(key,"Missing '"+key+"' value!");
			}else {
				try {
					ret=Long.parseLong(valueDef.getDefaultValue());
				}catch (Exception e) {}
			}
		}			
		return ret;
	}
	
	public void set(String key, Object value) {
		values.put(key, value);
	}
	
	public String get(String key) throws ConfigValueFormatException, ConfigValueMissingException {
		String ret="";
		Object strObj=values.get(key);
		ConfigValue valueDef=getValueDef(key);
		if (strObj != null) {
			if (!(strObj instanceof String)) {
				throw new ConfigValueFormatException(key, "Invalid '"+key+"' value! (should be String is a '"+strObj.getClass().getName()+"')");
			}
			String val=(String)strObj;
			ret=val;
		} else {
			
			// A key with no definition counts as required. An optional value returns its default,
			// which may be null.
			if ((valueDef != null) && (valueDef.isOptional())) {
				ret=valueDef.getDefaultValue();
			} else {
				throw new ConfigValueMissingException(key,"Missing '"+key+"' value!");
			}
		} 
		return ret;
	}

	public Object getValue(String key) {
		return values.get(key);
	}
	
	@Override
	public String toString() {
		// Defined values that are secret or encrypted are masked as "****". Undefined keys are
		// written as stored. Any serialization error is logged at debug level and yields "{}".
		if (values != null) {
			try(StringWriter out = new StringWriter(500)) {
				try (JsonGenerator gen = JsonUtils.createGenerator(out)) {
				gen.writeStartObject();
				for ( String key : values.keySet()) {
					ConfigValue val = getValueDef(key);
					if (val != null) {
						if (val.isSecret() || (val.isEncrypted())) {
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
				return  out.toString();
				}
			} catch (Exception e) {
				log.debug("Error serializing configuration values: "+e.getMessage(), e);
			}
		}
		return "{}";
	}
	
	private String getStringValue(String key) {
		Object val = values.get(key);
		if (val != null) {
			return val.toString();
		} else {
			return null;
		}
	}

	public void remove(String key) {
		values.remove(key);
	}

	public void addPrefix(String prefix) {
		// Keys are copied first because the loop modifies the map.
		String[] keys=values.keySet().toArray(new String[values.size()]);
		for (String key : keys) {
			Object val=values.get(key);
			values.put(prefix+key, val);
			values.remove(key);
		}
	}

	public boolean getBoolean(String key) throws ConfigValueFormatException, ConfigValueMissingException {
		boolean ret=false;
		Object strObj=values.get(key);
		ConfigValue valueDef=getValueDef(key);
		
		if (strObj != null) {
			if (!(strObj instanceof String)) {
				if (strObj instanceof Integer) {
					// Any nonzero Integer means true.
					return ((Integer)strObj).intValue() !=0;
				} else {
					if (strObj instanceof Boolean) {
						return (Boolean)strObj;
					} else {
						throw new ConfigValueFormatException(key, "Invalid '"+key+"' value! (should be String is a '"+strObj.getClass().getName()+"')");
					}
				}
			}
			String val=(String)strObj;
			// Any string other than "true" in any case gives false, never a format error.
			ret=Boolean.parseBoolean(val);
		} else {
			
			if (!valueDef.isOptional()) {
				throw new ConfigValueMissingException(key,"Missing '"+key+"' value!");
			}else {
				try {
					ret=Boolean.parseBoolean(valueDef.getDefaultValue());
				}catch (Exception e) {}
			}
		}
		return ret;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	@SuppressWarnings("unchecked")
	public List<String> getValues(String key) throws ConfigValueMissingException {
		List<String> ret=null;
		Object obj=values.get(key);
		if (obj != null) {
			ret=new ArrayList<String>();
			if (obj instanceof List) {
				for (Object v : (List<Object>)obj) {
					String strVal;
					if (v instanceof Map) {
						strVal=JsonUtils.serializeObjectValue((Map<String,Object>)v);
					} else {
						strVal=v.toString();
					}
					ret.add(strVal);
				}
			} else {
				ret.add(obj.toString());
			}
		} else {
			throw new ConfigValueMissingException(key, "Missing '"+key+"' value!");
		}
		return ret;
	}

	/**
	 * Each item is parsed from JSON. An item that parses to null fails the whole call with a
	 * format error.
	 */
	public <T> List<T> getObjects(String key, Class<T> type) throws ConfigValueFormatException, ConfigValueMissingException {
		List<T> ret=null;
		List<String> vals=this.getValues(key);
		if (vals != null) {
			ret = new ArrayList<>(vals.size());
			for (String val : vals) {
				T obj=JsonUtils.parseObjectValue(val, type);
				if (obj != null) {
					ret.add(obj);
				} else {
					
					throw new ConfigValueFormatException(key, "Invalid '"+key+"' value! (should be "+type.getName()+"!)");
				}
			}
		}
		return ret;
	}

	public Config getConfig() {
		return this.config;
	}
}
