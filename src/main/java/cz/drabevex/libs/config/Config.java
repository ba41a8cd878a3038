/*
 * Holds configuration sections, each defining ConfigValues, and a flat map from value keys to
 * those values for typed reads and writes. Loading reads a UTF-8 properties stream with any BOM
 * stripped and keeps a copy of the loaded keys. It then expands each template section into
 * instance sections listed under its "<template>_instances" key, parses every section and drops
 * the instances keys. Instance sections are copies of a template keyed templateKey_instanceID and
 * sit right after the template or its last instance. Their values are registered under the
 * instance prefix. Saving writes each template's instance list and then each other section, in
 * list order.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.logging.LogUtils;
import cz.drabevex.libs.util.BOMStripperInputStream;
import cz.drabevex.libs.util.Localized;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {

	/**
	 * Prefix for message resource keys built in validate, e.g. "cfg." gives
	 * "cfg.err.valuemissing".
	 */
	public static final String DEFAULT_RESOURCE_PREFIX = "cfg.";

	static final String SECRET_VALUE_PREFIX = "»»";
	private final static Logger log = LoggerFactory.getLogger(Config.class);

	/**
	 * Order matters: save writes sections in this order and instance sections are inserted at
	 * computed positions. getSection searches this list, not sectionMap.
	 */
	private final List<ConfigSection> sections = new ArrayList<>();
	private final Map<String, ConfigSection> sectionMap = new TreeMap<>();
	/**
	 * Flat lookup used by every getter and setter. initConfig fills it for sections, and
	 * newSectionFromTemplate fills it for instances using the instance prefix plus the value key.
	 * Being a TreeMap, getValues(char[]) comes out sorted by key.
	 */
	private final Map<String, ConfigValue> valueMap = new TreeMap<>();
	/**
	 * Replaced by load(Properties), so it is not final. validate() checks every key in it against
	 * valueMap.
	 */
	private Properties configProperties = new Properties();
	/**
	 * Snapshot of loaded properties. putAll adds to it on each load and keeps the "_instances"
	 * keys that are later removed from configProperties; only clear() empties it.
	 */
	private final Properties originalConfigProperties = new Properties();
	private String resourcePrefix = DEFAULT_RESOURCE_PREFIX;

	/**
	 * When true, parseConfig uses the three-argument section parse with null for non-template
	 * sections instead of the two-argument one.
	 */
	private boolean ignoreErrors = false;
	/**
	 * Set by the setters, removeSection, clear and setPassword. removedSections is counted
	 * separately because a removed section can no longer report itself in getModifiedSections.
	 */
	private boolean modified = false;
	private int removedSections = 0;
	private ResourceBundle messages;

	
	/**
	 * Only read through useNestedResourceKeys(); initConfig asks each section for its own setting
	 * instead.
	 */
	private boolean nestedResourceKeys = false;
	/**
	 * Instance IDs must start with a letter, followed by letters, digits or underscores, and be at
	 * most 30 characters long. For example "db_1" passes, while "1db" fails the regex.
	 */
	public static final int INSTANCE_ID_MAXLEN = 30;
    public static final Pattern INSTANCE_ID_REGEX = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");
    static final char[] FIXED_KEY = "FIXED_KEY_PLACEHOLDER".toCharArray();
    
	/**
	 * The given prefix replaces DEFAULT_RESOURCE_PREFIX in the error keys built by validate.
	 */
	public Config(final String resourcePrefix) {
		super();
		this.resourcePrefix = resourcePrefix;
	}

	public Config() {
		super();
	}

	/**
	 * Appends the section at the end of the list. Its values reach valueMap only when initConfig
	 * runs.
	 */
	public ConfigSection newSection(final String key, final String title, final String description) {
		final ConfigSection section = new ConfigSection(key,title, description);
		addSection(section);
		return section;
	}

	/**
	 * Sets the back reference and appends. The values are not registered here; initConfig does
	 * that later.
	 */
	private void addSection(final ConfigSection section) {
		section.setConfig(this);
		sections.add(section);
		sectionMap.put(section.getKey(), section);
	}

	public String getResourcePrefix() {
		return resourcePrefix;
	}
	
    /**
     * Keeps a template's instances grouped right after it. With sections [A, T, T_x, B], adding
     * T_y finds T_x as the last instance and inserts at its index plus one, 3, giving [A, T, T_x,
     * T_y, B]. newSectionFromTemplate calls this before recording the new ID, so the new section
     * is not yet in the instances list.
     */
    private void addSection(final ConfigSection section, final ConfigSection template) {
        final List<ConfigSection> instances = getInstances(template.getKey());
        
        int idx = 0;
        if (instances.isEmpty()) {
            idx = sections.indexOf(template) + 1;
        } else {
            idx = sections.indexOf(instances.get(instances.size()-1)) + 1;
        }


        section.setConfig(this);
        sections.add(idx, section);
        sectionMap.put(section.getKey(), section);
    }
    
	public ConfigSection newSection(final String key) {
		final ConfigSection section = new ConfigSection(key);
		addSection(section);
		return section;
	}

	/**
	 * Returns an unregistered copy, or null for an unknown template key. The copy is added to
	 * neither the lists nor valueMap, so validate can check values without changing the config.
	 */
	public ConfigSection instantiateSectionFromTemplate(final String templateKey, final String instanceID) {
		ConfigSection ret = null;
		final ConfigSection template = getSection(templateKey);
		if (template != null) {
			ret = template.copy(instanceID);
		}
		return ret;
	}

	/**
	 * Nothing here checks for duplicate IDs; set() checks before calling. The order is copy,
	 * insert, record the ID on the template, then register each value under the instance prefix so
	 * getters can find it.
	 */
	public ConfigSection newSectionFromTemplate(final String templateKey, final String instanceID) {
		final ConfigSection template = getSection(templateKey);
		ConfigSection section = null;
		if (template != null) {
			section = template.copy(instanceID);
			addSection(section, template);
			template.addInstance(instanceID);
			for (final ConfigValue cv : section.getValues()) {
				valueMap.put(section.getInstancePrefix() + cv.getKey(), cv);
			}

			// Parses the new copy against empty properties with an empty prefix. Any
			// ConfigValueException is swallowed, so a fresh instance is always returned when the
			// template exists.
			try {
				section.parseConfig("", new Properties());
			} catch (final ConfigValueException e) {
				// ignored
			}
		}
		return section;
	}

	/**
	 * Creates a new section template.
	 * 
	 * @param key
	 * @return
	 */
	public ConfigSection newSectionTemplate(final String key) {
		// Template sections are never written as values by save. Only their instance list is
		// written, and parseConfig feeds them empty properties.
		final ConfigSection section = new ConfigSection(key);
		section.setTemplate(true);
		addSection(section);
		return section;
	}


    /**
     * Only template instances can be removed; a plain or missing key throws
     * ConfigInvalidException. template.validateRemove runs first, so if it throws, nothing has
     * been changed yet.
     */
    public void removeSection(final String key) throws ConfigInvalidException {
        final ConfigSection section = getSection(key);
        if (section != null) {
            final ConfigSection template = section.getSrcTemplate();
            if (template != null) {
                template.validateRemove(section);
                template.removeInstance(section.getInstanceID());
                sections.remove(section);
                sectionMap.remove(key);
                for (final ConfigValue cv : section.getValues()) {
                    valueMap.remove(section.getInstancePrefix() + cv.getKey());
                }
                removedSections ++;
                modified = true;
            } else {
                log.error("Tried to remove invalid section id '" + key + "' (not a template instance)!");
                throw new ConfigInvalidException("m:config.sectionid.invalid");
            }
        } else {
            log.error("Tried to remove missing section id '" + key + "'!");
            throw new ConfigInvalidException("m:config.sectionid.invalid");
        }
    }



    /**
     * Uses the system class loader. It returns false when the resource is absent and otherwise
     * returns the result of load(InputStream). initConfig runs first so valueMap holds plain
     * section values before parsing.
     */
    public boolean loadFromClassPath( final String fileName) throws IOException, ConfigValueFormatException, ConfigValueException {
		boolean ret = false;
		initConfig();
		try (InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream(fileName)){
			if (is != null) {
				ret = load(is);
			}
		}
		return ret;
	}
	
	/**
	 * A missing file is logged at debug level and returns false. Any other IOException and all
	 * parse errors propagate.
	 */
	public boolean load(final String fileName) throws ConfigValueFormatException, IOException,
			ConfigValueException {
		boolean ret = false;
		initConfig();
		try (InputStream is = new FileInputStream(fileName)) {
            ret = load(is);
        } catch (FileNotFoundException e) {
            log.debug("Configuration file {} not found!", fileName);
		}
		return ret;
	}

    /**
     * Returns true whenever no exception is thrown. Properties.load adds to the current
     * configProperties object, which load(Properties) then reassigns to itself. Closing the reader
     * also closes the given stream.
     */
    private boolean load(final InputStream is) throws IOException, ConfigValueFormatException, ConfigValueException {
        try (InputStreamReader isr = new InputStreamReader(new BOMStripperInputStream(is), StandardCharsets.UTF_8)) {            
            this.configProperties.load(isr);
            load(configProperties);
        }
        return true;
    }
	
    /**
     * The order is required. Instances must exist before parseConfig so their prefixed keys get
     * parsed. The "_instances" keys are removed afterwards, so validate() does not report them as
     * unknown keys; originalConfigProperties still keeps them. This method does not call
     * initConfig itself.
     */
    public void load(final Properties config) throws ConfigValueFormatException, ConfigValueException {
        this.configProperties = config;
        this.originalConfigProperties.putAll(this.configProperties);        
        instantiateSections(config);
        parseConfig(config);
        removeInstancesKeys(config);
    }
    
    private void instantiateSections(final Properties config) {
        // Template keys are collected first because newSectionFromTemplate inserts into sections,
        // and inserting while iterating that list would throw ConcurrentModificationException.
        final List<String> templates = new ArrayList<>(10);
        for (ConfigSection cs:sections) {
            if (cs.isTemplate()) {
                templates.add(cs.getKey());
            }
        }
        
        for (String templateKey:templates) {
            final List<String> instances = parseInstancesList(config, templateKey);
            for (String instanceID:instances) {
                // Skips empty entries, for example the middle one in "a,,b".
                if (!instanceID.isEmpty()) {
                    newSectionFromTemplate(templateKey, instanceID);
                }
            }
        }
    }

    private void removeInstancesKeys(final Properties config) {
        for (ConfigSection cs:sections) {
            if (cs.isTemplate()) {
                config.remove(cs.getKey()+"_instances");
            }
        }
    }

    /**
     * Reads "<templateKey>_instances" and splits it on commas. A missing or blank value yields an
     * immutable empty list.
     */
    public static List<String> parseInstancesList(final Properties config, final String templateKey) {
        final String instancesKey = templateKey+"_instances";
        final String sectionInstances = config.getProperty(instancesKey);
        
        final List<String> instances;
        
        if (sectionInstances != null && !sectionInstances.trim().isEmpty()) {
            instances = Multivalue.parse(sectionInstances, ',');
        } else {
            instances = Collections.emptyList();
        }
        return instances;
    }

    
	public void save(final String filePath) {
		save(filePath, null);
	}
	
	/**
	 * Writes comments and instance prefixes but not defaults, which matches flags 1|4 = 5.
	 */
	public void save(final Writer out) throws IOException {
		save(out, null, WRITE_COMMENTS | WRITE_INSTANCEPREFIX);
	}

	
	/**
	 * Round-trips the saved text through a Properties parser, so the result holds what save would
	 * write. On an IOException it returns empty Properties instead of throwing.
	 */
	public Properties makeProperties() {
	    final StringWriter tmp = new StringWriter();
	    try {
            save(tmp);
            final Properties props = new Properties();
            props.load(new StringReader(tmp.toString()));
            return props;
            
        } catch (IOException e) {
            return new Properties();
        }
	}
	
	/**
	 * Writes UTF-8. Errors are only logged, so callers cannot tell whether the write succeeded.
	 */
	public void save(final String filePath, final Set<String> filter) {
		try (OutputStream os = new FileOutputStream(filePath);
		        final OutputStreamWriter wrt = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
			save(wrt, filter, WRITE_COMMENTS | WRITE_INSTANCEPREFIX);
		} catch (final FileNotFoundException e) {
			log.error("Error writing configuration file '"+filePath+"' !", e);
		} catch (final IOException e) {
			log.error("Error writing configuration file '"+filePath+"' !", e);
		}
	}


	
	/**
	 * Bit flags combined with |. For example, WRITE_COMMENTS | WRITE_INSTANCEPREFIX is 5.
	 */
	public static final int WRITE_COMMENTS = 1;
	public static final int WRITE_DEFAULTS = 2;
	public static final int WRITE_INSTANCEPREFIX = 4;
	
	public void save(final Writer wrt, final Set<String> filter, final int flags ) throws IOException {
		for (final ConfigSection cs : sections) {
			if (cs.isTemplate()) {
			    // A template contributes a single line such as "db_instances=a,b" followed by a
			    // blank line, both with CRLF endings. Its instance sections follow because of the
			    // insertion order.
			    final String sectionInstances = Multivalue.make( cs.getInstances(), ',');
			    wrt.write(cs.getKey()+"_instances="+sectionInstances+"\r\n\r\n");
			} else {
				cs.write(wrt, filter, flags, messages);
			}
		}
	}

	/**
	 * Plain sections are kept, template sections are cleared, and instance sections are removed
	 * through the iterator so the list can shrink during the loop.
	 */
	public void clear() {
		originalConfigProperties.clear();
		configProperties.clear();
		for (final Iterator<ConfigSection> it = sections.iterator(); it.hasNext();) {
			final ConfigSection cs = it.next();
			if (cs.isTemplate()) {
				cs.clear();
			} else if (cs.getSrcTemplate() != null) {
				it.remove();
			}
		}
		modified = true;
	}


	/**
	 * Initialize config using definition of configuration values.
	 * 
	 * Can be called multiple times.
	 */
	private void initConfig() {
		// Safe to repeat because put overwrites. Instance sections are not templates, so they are
		// registered here too, under whatever key their section's prefix setting gives.
		for (final ConfigSection cs : sections) {
		    if (!cs.isTemplate()) {
    			final List<ConfigValue> values = cs.getValues();
    			for (final ConfigValue cv : values) {
    				// With nested keys, a value is registered as the section's key prefix plus the
    				// value key; otherwise it uses the bare value key.
    				if (cs.useNestedResourceKeys()) {
    				    valueMap.put(cs.getKeyPrefix() + cv.getKey(), cv);
    				} else {
    				    valueMap.put(cv.getKey(), cv);
    				}
    			}
		    }
		}
	}

	/**
	 * Parse configuration values from properties.
	 * 
	 * @param props
	 * @throws ConfigValueFormatException
	 * @throws ConfigValueException
	 */
	private void parseConfig(final Properties props) throws ConfigValueFormatException, ConfigValueException {
		// Each non-template section parses the loaded properties under its instance prefix. Each
		// template parses empty properties.
		final Properties empty = new Properties();
		for (final ConfigSection cs : sections) {
		    if (!cs.isTemplate()) {
    		    if (ignoreErrors) {
    		    	cs.parseConfig(cs.getInstancePrefix(), props, null);
    		    } else {
    		    	cs.parseConfig(cs.getInstancePrefix(), props);
    		    }
            } else {
                cs.parseConfig(cs.getInstancePrefix(), empty, null);
            }

		}
	}

	/**
	 * Exact-key lookup; it returns null for unknown keys.
	 */
	public ConfigValue getValue(final String key) {
		return valueMap.get(key);
	}

	/**
	 * Return integer configuration value
	 * 
	 * @param key
	 * @return
	 */
	public int getInt(final String key) {
		// Returns 0 both for an unknown key and for a non-integer value, logging an error in each
		// case.
		int ret = 0;
		final ConfigValue val = getValue(key);
		if (val != null) {
			final ValueType vt = val.getType();
			if (vt instanceof IntValue) {
				ret = ((IntValue) vt).intValue();
				log.trace(" {} = {}", key, ret);
			} else {
			    log.error("Configuration key '" + key + "' is not an integer!");
			}
		} else {
		    log.error("Invalid configuration key '" + key + "'");
		}
		return ret;
	}
	
    /**
     * Accepts either IntValue or LongValue. An IntValue is widened to long.
     */
    public long getLong(final String key) {
        long ret = 0;
        final ConfigValue val = getValue(key);
        if (val != null) {
            final ValueType vt = val.getType();
            if (vt instanceof IntValue) {
                ret = ((IntValue) vt).intValue();
                log.trace(" {} = {}", key, ret);
            } else if (vt instanceof LongValue) {
                ret = ((LongValue) vt).longValue();
                log.trace(" {} = {}", key, ret);
            } else {
                log.error("Configuration key '" + key + "' is not a numeric value!");
            }
        } else {
            log.error("Invalid configuration key '" + key + "'");
        }
        return ret;
    }

	/**
	 * Return boolean configuration value
	 * 
	 * @param key
	 * @return
	 */
	public boolean getBoolean(final String key) {
		return getBoolean(key, false);
	}

	/**
	 * Return boolean configuration value
	 * 
	 * @param key
	 * @return
	 */
	public boolean getBoolean(final String key, boolean defaultVal) {
		// A value that is not a BooleanValue is still parsed as text, so "TRUE" gives true and
		// "yes" gives false. Only an unknown key returns defaultVal.
		boolean ret = false;
		final ConfigValue val = getValue(key);
		if (val != null) {
			final ValueType vt = val.getType();
			if (vt instanceof BooleanValue) {
				ret = ((BooleanValue) vt).booleanValue();
			} else {
			    log.error("Configuration key '{}' is not a boolean!", key);
			    ret = Boolean.parseBoolean(val.getType().getValue());
			}
			log.trace(" {} = {}", key, ret);
		} else {
		    log.error("Invalid configuration key '{}' {}", key,
		            LogUtils.calledFrom());
			ret = defaultVal;
		}
		return ret;
	}
	

	/**
	 * Return boolean configuration value
	 * 
	 * @param key
	 * @return
	 */
	public boolean getOptionalBoolean(final String key, boolean defaultVal) {
		// Logs nothing and always parses the value's text with Boolean.parseBoolean. defaultVal
		// applies only to an unknown key.
		boolean ret = false;
		final ConfigValue val = getValue(key);
		if (val != null) {
			return Boolean.parseBoolean(val.getType().getValue());
		} else {
			ret = defaultVal;
		}
		return ret;
	}
	
	/**
	 * Return enum value
	 * 
	 * @param key
	 * @return
	 */
	public <E extends Enum<E>> E getEnum(final String key, Class<E> enumType) {
	    // Enum.valueOf needs the exact constant name and throws IllegalArgumentException
	    // otherwise. An unknown key or a null value returns null after logging.
	    E ret;
		final ConfigValue val = getValue(key);
		if (val != null) {
		    final String strVal = val.getType().getValue();
		    if (strVal != null) {
		        ret = Enum.valueOf(enumType, strVal);
		        log.trace(" {} = {}", key, ret);
		    } else {
		        ret = null;
		        log.error("Missing value for key '" + key + "' "
		                + LogUtils.calledFrom());
		    }
		} else {
		    ret = null;
		    log.error(
		            "Invalid configuration key '" + key + "' " + LogUtils.calledFrom());
		}
		return ret;
	}


	   /**
     * Return enum configuration value
     * 
     * @param key
     * @param defaultValue
     * @return
     */
    public <E extends Enum<E>> E getEnum(final String key, E defaultValue ) {
        // A null default throws NullPointerException, because its declaring class supplies the
        // enum type. A stored name that matches no constant still throws from getEnum.
        Objects.requireNonNull(defaultValue);
        Class<E> enumType = defaultValue.getDeclaringClass();
        E val =  getEnum(key, enumType);
        if (val == null) {
            return defaultValue;
        }
        return val;
    }

	
	/**
	 * Returns String value.
	 * 
	 * @param key
	 * @return String value
	 */
	public String get(final String key) {
	    // Returns the raw stored text, or null for an unknown key.
	    String ret;
		final ConfigValue val = getValue(key);
		if (val != null) {
		    ret = val.getType().getValue();
		    log.trace(" {} = {}", key, ret);
		} else {
		    ret = null;
		    log.error("Invalid configuration key '" + key + "' " + LogUtils.calledFrom());
		}
		return ret;
	}

	/**
	 * Get a multivalue value
	 * 
	 * @param key
	 * @return
	 */
	public List<String> getValues(final String key) {
	    List<String> ret;
		final ConfigValue val = getValue(key);
		if (val != null) {
		    log.trace(" {} = [", key);
			ret = getValues(val);
			log.trace("]");
		} else {
		    log.error("Invalid configuration key '" + key + "' " + LogUtils.calledFrom());
		    ret = null;
		}
		return ret;
	}

	/**
	 * Splits using the value's own separator. A null stored value gives null rather than an empty
	 * list.
	 */
	private List<String> getValues(final ConfigValue val) {
	    List<String> ret = null;
	    final String value = val.getType().getValue();
		if (value != null) {
			ret = Multivalue.parse(value, val.getMultiValueSeparator());
			log.trace("{} = {}", val.getKey(), ret);
		}
		return ret;
	}

	/**
	 * Validate whole config.
	 * 
	 * Checks that every key of the loaded properties is a defined configuration value.
	 * 
	 * @return true if whole config is valid.
	 */
    public boolean validate() {
        // Every loaded key must match a registered value key. Each mismatch is logged and the
        // result becomes false; empty properties give true.
        boolean ret = true;
        final Set<Object> keys = configProperties.keySet();
        for (final Object key : keys) {
            final ConfigValue val = getValue((String) key);
            if (val == null) {
                log.error("Invalid configuration key name: '" + key + "' "
                        + LogUtils.calledFrom());
                ret = false;
            }
        }
        return ret;
    }
	    

	public Properties getConfigProperties() {
		return configProperties;
	}

	/**
	 * @return vracá sekce konfigurace
	 */
	public List<ConfigSection> getSections() {
		return sections;
	}

	/**
	 * @param key
	 *            klič sekce, sekce obsahuje definici konfiguračních položek
	 * @return vrátí konfigurační sekci podle klíče
	 */
	public ConfigSection getSection(final String key) {
		// Linear and case-insensitive, so "DB" finds "db". The first match in list order wins, and
		// a miss returns null.
		ConfigSection ret = null;
		for (final ConfigSection cs : sections) {
			if (cs.getKey().equalsIgnoreCase(key)) {
				ret = cs;
				break;
			}
		}
		return ret;
	}

	/**
	 * Validates _all_ values in {@link ConfigValues}.
	 * 
	 * @param sectionKey
	 * @param values
	 * @param msg
	 * @return
	 */
	public boolean validate(final String sectionKey, final ConfigValues values, final Messages msg) {
		// For templates, the instance ID is checked for presence, then pattern and length, then
		// uniqueness of templateKey_instanceID. The values are then validated against an
		// unregistered copy, so validating never adds a section. For example, an ID of 31
		// characters fails with err.invalidid.
		boolean ret = false;
		final ConfigSection section = getSection(sectionKey);
		if (section != null) {
		    if (section.isTemplate()) {
		        String instanceID = getInstanceID(values, section.getInstanceIDKey());
		        if (instanceID == null || instanceID.trim().isEmpty()) {
		            msg.addError(section.getInstanceIDKey(), "m:"+resourcePrefix+"err.valuemissing");
		        } else {
    		        if ((!INSTANCE_ID_REGEX.matcher(instanceID).matches()) || instanceID.length()>INSTANCE_ID_MAXLEN)  {		        
        		        msg.addError(section.getInstanceIDKey(), Localized.msg(resourcePrefix+"err.invalidid",Integer.valueOf(INSTANCE_ID_MAXLEN)));
    		        } else if (getSection(templateInstanceKey(sectionKey, instanceID)) == null) {
    		            final ConfigSection cs = instantiateSectionFromTemplate(sectionKey, instanceID);
    		            ret = cs.validate(this, values, msg);
    		        } else {
                    
    		            msg.addError(section.getInstanceIDKey(), Localized.msg(resourcePrefix+"err.sectionid.notunique", instanceID));
    		        }
		        }
		    } else {
		        ret = section.validate(this, values, msg);
		    }
		} else {
		    msg.addError("Invalid section key: " + sectionKey);
		}
		return ret;
	}

    /**
     * Converts format and missing-value exceptions to null, which callers treat as an absent ID.
     */
    private String getInstanceID(final ConfigValues values, String instanceIDKey) {
        String instanceID = null;
		try {
	        instanceID = values.get(instanceIDKey);
		} catch (final ConfigValueFormatException e) {
		    // not a problem here
		} catch (ConfigValueMissingException e) {
		    // not a problem here
		}
        return instanceID;
    }

    /**
	 * Sets values for section using ConfigValues object.
	 * 
	 * @param sectionKey
	 *            section key
	 * @param values
	 *            values
	 * @param msg 
	 * @throws ConfigValueException 
	 * @throws ConfigValueFormatException 
	 */
	public boolean set(final String sectionKey, final ConfigValues values, final Messages msg) throws ConfigValueFormatException, ConfigValueException {
		// For templates, a new instance is created and registered before its values are set.
		// Invalid or duplicate IDs are only logged and return false. modified becomes true
		// whenever the section exists, even if nothing was set.
		boolean ret = false;
		final ConfigSection section = getSection(sectionKey);
		if (section != null) {
		    if (section.isTemplate()) {
		        String instanceID = getInstanceID(values, section.getInstanceIDKey());
		        if (instanceID != null && !instanceID.trim().isEmpty() && instanceID.length()<=INSTANCE_ID_MAXLEN ) {
		            if (!INSTANCE_ID_REGEX.matcher(instanceID).matches()) {
		                log.error("Error setting section '" + sectionKey + "' instance values -invalid id '" + instanceID + "' specified!");
		            } else if (getSection(templateInstanceKey(sectionKey, instanceID)) == null) {
    		            final ConfigSection cs = newSectionFromTemplate(sectionKey, instanceID);
    		            ret = cs.set(values, msg);
    		        } else {
    		            log.error("Error setting section '" + sectionKey + "' instance values - instance id '" + instanceID + "' already exists!");
    		        }
		        } else {
		            log.error("Error setting section '" + sectionKey + "' instance values - invalid instance id specified!");
		        }
		    } else {
		        ret = section.set(values, msg);
		    }
			if (log.isTraceEnabled()) {
				log.trace("updated configProperties: "+values);
			}
			modified = true;
		}
		return ret;
	}

	/**
	 * Public entry to initConfig, for use when values are read without calling a loader that runs
	 * it.
	 */
	public void init() {
		initConfig();
	}

	/**
	 * Sorted section keys. Removed sections cannot appear here.
	 */
	public Set<String> getModifiedSections() {
		final Set<String> keys = new TreeSet<>();
		for (final ConfigSection cs : sections) {
			if (cs.isModified()) {
				keys.add(cs.getKey());
			}
		}
		return keys;
	}

	/**
	 * For example, 2 modified sections plus 1 removal gives 3.
	 */
	public int getModificationCount() {
	    return getModifiedSections().size()+removedSections;
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Also sets the flag on every section. removedSections is not reset here.
	 */
	public void setModified(final boolean modified) {
		this.modified = modified;
		for (final ConfigSection cs : sections) {
			cs.setModified(modified);
		}
	}

	public boolean isIgnoreErrors() {
		return ignoreErrors;
	}

	public void setIgnoreErrors(final boolean ignoreErrors) {
		this.ignoreErrors = ignoreErrors;
	}

	/**
	 * The section only has to exist; the value is then looked up by key alone through set(key,
	 * value).
	 */
	public void set(final String sectionKey, final String key, final String value) throws ConfigValueFormatException, ConfigValueException {
		final ConfigSection section = getSection(sectionKey);
		if (section != null) {
			set(key, value);
		}
	}

	/*
	 * ENCRYPTED VALUES
	 */

	public String get(final String key, final char[] encryptionPassword) throws GeneralSecurityException {
		// Decryption goes through ConfigValue.getValue, and any GeneralSecurityException
		// propagates.
		final ConfigValue val = getValue(key);
		final String ret;
		if (val != null) {
			ret = val.getValue(encryptionPassword);
		} else {
		    log.error("Invalid configuration key '" + key + "'");
		    ret = null;
		}
		return ret;
	}


	/**
	 * Sets encryption password for all encrypted values.
	 * 
	 * @param oldPassword
	 *            staré heslo
	 * @param newPassword
	 *            nové heslo
	 */
	public void setPassword(final char[] oldPassword, final char[] newPassword) throws ConfigValueFormatException, GeneralSecurityException, ConfigValueException {
		// Each encrypted value is decrypted with the old password and stored again with the new
		// one. If one fails, the exception stops the loop, and values already handled keep the new
		// password.
		final Set<String> valueKeys = valueMap.keySet();
		for (final String key : valueKeys) {
			final ConfigValue val = getValue(key);
			if (val.isEncrypted()) {
				val.getType().set(val.getValue(oldPassword), newPassword);
			}
		}
		modified = true;
	}
	
	/**
	 * Stores the constant's name(), so getEnum can read it back. A null enum stores null.
	 */
	public <E extends Enum<E>> void set(final String key, Enum<E> value) throws ConfigValueFormatException, ConfigValueException {
	    set(key, value!=null? value.name() : null);
	}
	
	public void set( final String key, boolean value) throws ConfigValueFormatException, ConfigValueException {
	    set(key, Boolean.toString(value));
	}
	
    public void set( final String key, int value) throws ConfigValueFormatException, ConfigValueException {
        set(key, Integer.toString(value));
    }

	/**
	 * An unknown key is silently ignored, yet it is still logged and still marks the config
	 * modified.
	 */
	public void set( final String key, String value) throws ConfigValueFormatException, ConfigValueException {		
		final ConfigValue cv = getValue(key);
		if (cv != null) {
			cv.getType().set(value);
		}
		log.debug("setting configProperties value '{}' to '{}'",key, value);
		modified = true;
	}

	/**
	 * Like set(key, value), but the text is stored encrypted with the given password, and the log
	 * line hides the value.
	 */
	public void set( final String key, String value, char[] encryptionPassword) throws ConfigValueFormatException, GeneralSecurityException, ConfigValueException {
		final ConfigValue cv = getValue(key);
		if (cv != null) {
			cv.getType().set(value, encryptionPassword);
		}
		log.debug("setting encrypted configProperties value '{}' to ******", key);
		modified = true;
	}
	
	/**
	 * Returns every registered value, decrypted where needed. Values that fail to decrypt are
	 * logged and left out.
	 */
	public TreeMap<String, String> getValues( final char[] encryptionPassword) {
		final TreeMap<String, String> values = new TreeMap<>();
		for (final Map.Entry<String, ConfigValue> entry : valueMap.entrySet()) {
			final ConfigValue cv = entry.getValue();
			try {
				values.put(entry.getKey(), cv.getValue(encryptionPassword));
			} catch (final GeneralSecurityException e) {
			    log.error("Error decrypting configProperties value: "+e.getMessage(), e);
			}
		}
		return values;
	}

	/**
	 * Delegates to the section. An unknown section adds an error to msg and returns false.
	 */
	public boolean testPassword(final String sectionKey, final ConfigValues values, final Messages msg) {
		final ConfigSection section = getSection(sectionKey);
		final boolean ret;
		if (section != null) {
			ret = section.testPassword( values, msg);
		} else {
            msg.addError("Invalid section key: " + sectionKey);
            ret = false;
		}
		return ret;
	}

	/**
	 * An unknown section adds an error to msg and returns null.
	 */
	public char[] getEncryptionPassword(final String sectionKey, final ConfigValues values, final Messages msg) {
		final ConfigSection section = getSection(sectionKey);
		if (section != null) {
			return section.getEncryptionPassword( values, msg);
		}
        msg.addError("Invalid section key: " + sectionKey);
		return null;
	}


	public void setMessages(final ResourceBundle messages) {
		this.messages = messages;
	}

    /**
     * Lower-cases each entry into a sorted set, so the entries "A", "b", "a" give {a, b}. An
     * unknown key or a null value returns null.
     */
    public Set<String> getValueSet(final String key) {
        Set<String> ret = null;
        final List<String> vals = getValues(key);
        if (vals != null) {
            ret = new TreeSet<>();
            for (final String v:vals) {
                ret.add(v.toLowerCase());
            }
        }
        return ret;
    }
    
    /**
     * For example, "db" and "main" give "db_main". The same format is used when looking instances
     * up.
     */
    public static String templateInstanceKey(String templateKey, String instanceID) {
        return templateKey + "_" + instanceID;
    }
    
    /**
     * An unknown template key is logged and gives a new empty list.
     */
    public List<String> getInstanceIDs(final String templateKey) {
        final ConfigSection template = getSection(templateKey);
        if (template != null) {            
            return template.getInstances();
        } else {
            log.error("'"+templateKey+"' is not a template key - returning empty instance list");
            return new ArrayList<>();
        }
    }
    
    /**
     * Resolves each recorded ID to its section. IDs with no matching section are logged and
     * skipped, and an unknown template gives an empty list.
     */
    public List<ConfigSection>  getInstances (final String templateKey) {
        final ConfigSection template = getSection(templateKey);
        List<ConfigSection> instances = new ArrayList<>();
        if (template != null) {
            final List<String> instanceIDs = template.getInstances(); 
            for (final String instanceID:instanceIDs) {
                final ConfigSection instance = getSection(templateInstanceKey(templateKey, instanceID));
                if (instance != null) {
                    instances.add(instance);
                } else {
                    log.warn("missing section instance: '"+instanceID+"' !");
                }
            }
        }
        return instances;
    }

    /**
     * Returns null, with a log entry, when either the template or the instance is missing.
     */
    public ConfigSection getInstance(final String templateKey, final String instanceID) {
        final ConfigSection template = getSection(templateKey);
        ConfigSection ret = null;
        if (template != null) {
            ret = getSection(templateInstanceKey(templateKey, instanceID));
            if (ret == null) {
                log.warn("missing section instance: '"+instanceID+"' !");
            }
        } else {
            log.error("invalid section template key: '"+templateKey+"' !");
        }
        return ret;
    }
    
    /**
     * Only instance sections, which have a non-null instance ID, can be referenced; anything else
     * returns false.
     */
    public boolean isReferenced(String sectionKey) {
        // template instance ?
        boolean ret = false;
        final ConfigSection subj = getSection(sectionKey);
        if (subj != null && subj.getInstanceID()!=null) {
            final String templateKey = subj.getSrcTemplate().getKey();
            ret =  isReferenced(templateKey, subj.getInstanceID());
        }
        return ret;
    }
    
    /**
     * Asks each non-template section in turn and stops at the first one that reports a reference.
     */
    private boolean isReferenced(final String templateKey, final String instanceID) {
        boolean ret = false;
        for (ConfigSection cs:sections) {
            if (!cs.isTemplate()) {
                ret = cs.isReferenced(templateKey, instanceID);
                if (ret) {
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * For a template, this is true if any instance holds that value under the key; for a plain
     * section, only that section is compared. value must not be null, since equals is called on
     * it.
     */
    public boolean hasInstanceWith(final String sectionKey, final String key, final String value) {
        boolean ret = false;
        final ConfigSection cs = getSection(sectionKey);
        if (cs != null) {
            if (cs.isTemplate()) {
                final List<ConfigSection> instances = getInstances(sectionKey);
                for (final ConfigSection inst:instances) {
                    final String templVal = inst.get(key);
                    if (value.equals(templVal)) {
                        ret = true;
                        break;
                    }
                }
            } else {
                final String templVal = cs.get(key);
                ret = value.equals(templVal);
            }
        }
        return ret;
    }
    
    public Properties getOriginalConfigProperties() {
        return originalConfigProperties;
    }

    public boolean useNestedResourceKeys() {
        return nestedResourceKeys;
    }

    public void setNestedResourceKeys(boolean nestedResourceKeys) {
        this.nestedResourceKeys = nestedResourceKeys;
    }

    public ResourceBundle getMessages() {
        return messages;
    }    
    
    /**
     * True only if every bit of fl is set in flags. For example, flags 5 with fl 4 gives true, and
     * with fl 2 gives false.
     */
    static boolean isSet(int flags, int fl) {
        return (flags & fl) == fl;
    }
    
    static boolean writeComments(int flags) {
        return isSet(flags, WRITE_COMMENTS);
    }

    static boolean writeDefaults(int flags) {
        return isSet(flags, WRITE_DEFAULTS);
    }
    
    static boolean writeInstancePrefix(int flags) {
        return isSet(flags, WRITE_INSTANCEPREFIX);
    }
}
