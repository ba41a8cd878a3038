/*
 * Holds one named group of configuration values in two collections, an ordered list and a
 * key-sorted map, grouped into field sets for display, together with validators, callbacks and a
 * list of instance IDs. Each add overload routes through the private add, which links the value to
 * this section, the list, the map and the last field set. Submitted ConfigValues first pass
 * through callbacks and are then turned into Properties, with encryption where a value requires
 * it. They are then read back into each value: validate only tries that parse and reports to
 * Messages, while set parses for real and marks the section modified. A section can act as a
 * template whose copies hold cloned values under an instance key, and write emits values as
 * key=value lines with optional comments.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.libs.crypto.PBE;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;

import java.io.IOException;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigSection {

    private static final Logger log = LoggerFactory.getLogger(ConfigSection.class);

    /**
     * Section identifier. For a template copy it is the key built by Config.templateInstanceKey
     * from the template key and the instance ID.
     */
    private final String key;
    /**
     * Explicit resource key prefix. A non-null value also switches nested resource keys on, see
     * useNestedResourceKeys.
     */
    private String keyPrefix;
    /**
     * Resource key (with an "m:" prefix) or text; rebuilt by setConfig, which overwrites whatever
     * the constructor received.
     */
    private String title;
    private String description;
    /**
     * May stay null until setConfig; a template copy takes the template's config at construction.
     */
    private Config config;

    /**
     * Declaration order, used for parsing, writing and iteration, while valueMap gives lookup by
     * key. Only the private add fills both. With a duplicate key the list keeps both entries and
     * the map keeps the later one.
     */
    private final List<ConfigValue> values = new ArrayList<>();
    /**
     * A template copy gets this very list object from its template, so validators added to either
     * are seen by both.
     */
    private List<ConfigValidator> validators = new ArrayList<>();
    /**
     * Starts with InstanceReferenceValidator only; each section gets its own list because the
     * factory builds a new one per call.
     */
    private List<ConfigRemoveValidator> removeValidators = getDefaultRemoveValidators();

    /**
     * Never empty: the constructor seeds an unnamed set and new values always go into the last
     * set.
     */
    private List<FieldSet> fieldSets = new ArrayList<>();
    private final Map<String, ConfigValue> valueMap = new TreeMap<>();

    /**
     * IDs of instances created from this section when it is used as a template.
     */
    private final List<String> instances = new ArrayList<>();
    private boolean modified;

    /**
     * When true, validate stops calling further validators after the first failure; the trial
     * parse still runs.
     */
    private boolean exitValidationAfterFirstError;

    private List<ConfigValuesProcessor> beforeSetCallbacks = new ArrayList<>();
    private List<ConfigValuesProcessor> beforeValidateCallbacks = new ArrayList<>();

    /**
     * Key under which submitted ConfigValues carry the password for encrypted values;
     * valuesToProperties never copies this entry into the properties.
     */
    private String encryptionPasswordKey = "cz_drabevex_config_passwordKey";

    private String instanceIDKey = "cz_drabevex_config_instanceID";

    private boolean template;
    /**
     * Template this section was copied from, or null for a plain section; fixed for the lifetime
     * of the object.
     */
    private final ConfigSection srcTemplate;
    private String instanceID = null;

    private boolean nestedResourceKeys = false;

    /**
     * Common constructor for all others. Seeding an empty field set here keeps currentFieldSet
     * from failing on an empty list. A copy inherits the template's config, a plain section gets
     * one later through setConfig.
     */
    protected ConfigSection(ConfigSection src, String key, String title, String description) {
        this.key = key;
        this.title = title;
        this.description = description;
        fieldSets.add(new FieldSet(""));
        this.srcTemplate = src;
        if (srcTemplate != null) {
            this.config = src.config;
        }
    }

    public static List<ConfigRemoveValidator> getDefaultRemoveValidators() {
        // A fresh list on every call, so adding remove validators to one section never changes
        // another.
        ArrayList<ConfigRemoveValidator> ret = new ArrayList<>(1);
        ret.add(InstanceReferenceValidator.INSTANCE);
        return ret;
    }

    public ConfigSection(String key) {
        // Default resource keys are derived from the key, so key "db" gives title "m:db.title" and
        // description "m:db.desc".
        this(null, key, "m:" + key + ".title", "m:" + key + ".desc");
    }

    public ConfigSection(String key, String title, String description) {
        this(null, key, title, description);
    }

    public ConfigSection(String instanceID, ConfigSection src) {
        // Builds an instance of template src. The callback lists and the validator list below are
        // the same objects as in src, not copies. Remove validators are a fresh default list and
        // the instance list starts empty.
        this(src, Config.templateInstanceKey(src.key, instanceID), src.title, src.description);
        this.instanceID = instanceID;

        this.modified = src.modified;
        this.exitValidationAfterFirstError = src.exitValidationAfterFirstError;
        this.beforeSetCallbacks = src.beforeSetCallbacks;
        this.beforeValidateCallbacks = src.beforeValidateCallbacks;

        this.encryptionPasswordKey = src.encryptionPasswordKey;
        this.nestedResourceKeys = src.nestedResourceKeys;
        this.keyPrefix = src.keyPrefix;

        // Maps each original key to its copy so that copyFieldSets can point the new field sets at
        // the copies rather than at the template's values.
        Map<String, ConfigValue> keyToValue = new TreeMap<>();
        for (ConfigValue cv : src.values) {
            ConfigValue newVal = cv.copy(cv.getKey());
            keyToValue.put(cv.getKey(), newVal);
            // This also drops the copy into the constructor's default field set, but fieldSets is
            // replaced at the end by the copied sets.
            add(newVal);
        }

        this.validators = src.validators;

        this.fieldSets = copyFieldSets(src.fieldSets, keyToValue);
    }

    public String getResourcePrefix() {
        // Config prefix followed by this section's key prefix; the key prefix part is "" unless
        // nested resource keys are on.
        if (config != null) {
            return config.getResourcePrefix() + getKeyPrefix();
        } else {
            return getKeyPrefix();
        }
    }

    public void setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    String getKeyPrefix() {
        // Picks the explicit prefix first, then the template key, then the own key, each followed
        // by a dot. An instance of template "smtp" without keyPrefix therefore gets "smtp.", not
        // its instance key.
        if (useNestedResourceKeys()) {
            if (keyPrefix != null) {
                return keyPrefix + ".";
            } else if (srcTemplate != null) {
                return srcTemplate.getKey() + ".";
            } else {
                return key + ".";
            }
        }
        return "";
    }

    private List<FieldSet> copyFieldSets(List<FieldSet> src, Map<String, ConfigValue> keyToValue) {
        List<FieldSet> fs = new ArrayList<>(src.size());
        for (FieldSet sf : src) {
            fs.add(copyFieldSet(sf, keyToValue));
        }
        return fs;
    }

    private FieldSet copyFieldSet(FieldSet sf, Map<String, ConfigValue> keyToValue) {
        return new FieldSet(sf, keyToValue);
    }

    public ConfigValue add(String key) {
        ConfigValue val = new ConfigValue(key);
        add(val);
        return val;
    }

    /**
     * Callback invoked before config of this section is set
     */
    public ConfigSection addBeforeSetCallback(ConfigValuesProcessor proc) {
        beforeSetCallbacks.add(proc);
        return this;
    }

    /**
     * Callback invoked before config of this section is validated
     */
    public ConfigSection addBeforeValidateCallback(ConfigValuesProcessor proc) {
        beforeValidateCallbacks.add(proc);
        return this;
    }

    public void setExitValidationAfterFirstError(boolean exitValidationAfterFirstError) {
        this.exitValidationAfterFirstError = exitValidationAfterFirstError;
    }

    public void set(String valueKey, String value) throws ConfigValueFormatException, ConfigValueException {
        // The text is parsed by the value's type; an unknown key raises
        // ConfigValueMissingException instead of being ignored.
        ConfigValue val = getValue(valueKey);
        if (val != null) {
            val.getType().set(value);
        } else {
            throw new ConfigValueMissingException(valueKey);
        }
    }

    public void set(String valueKey, String value, char[] encryptionPassword) throws ConfigValueFormatException, ConfigValueException, GeneralSecurityException {
        ConfigValue val = getValue(valueKey);
        if (val != null) {
            // The password goes to the value type, which uses it for values it stores encrypted.
            val.getType().set(value, encryptionPassword);
        } else {
            throw new ConfigValueMissingException(valueKey);
        }
    }

    public String get(String valueKey) {
        // Returns the type's current string, or null after logging an error when the key is
        // unknown, so null alone does not tell a missing key from an unset value.
        ConfigValue val = getValue(valueKey);
        String ret;
        if (val != null) {
            ret = val.getType().getValue();
            if (log.isTraceEnabled()) {
                log.trace(String.format(" %s = %s", valueKey, ret));
            }
        } else {
            log.error("Configuration value '{}' not found in '{}'", valueKey, key);
            ret = null;
        }
        return ret;
    }

    public String get(String valueKey, char[] encryptionPassword) throws GeneralSecurityException {
        ConfigValue val = getValue(valueKey);
        String ret;
        if (val != null) {
            // Decryption happens in ConfigValue.getValue; a wrong password surfaces as
            // GeneralSecurityException to the caller.
            ret = val.getValue(encryptionPassword);
        } else {
            log.error("Configuration value '{}' not found in '{}'", valueKey, key);
            ret = null;
        }
        return ret;
    }

    public ConfigValue getValue(String key) {
        return valueMap.get(key);
    }

    public int getInt(String key) {
        // Returns 0 both for an unknown key and for a value whose type is not IntValue, after
        // logging an error, so callers cannot tell either case from a stored 0.
        int ret = 0;
        ConfigValue val = getValue(key);
        if (val != null) {
            ValueType vt = val.getType();
            if (vt instanceof IntValue) {
                ret = ((IntValue) vt).intValue();
                if (log.isTraceEnabled()) {
                    log.trace(String.format(" %s = %d", key, ret));
                }
            } else {
                log.error("Configuration key '" + key + "' is not an integer!");
            }
        } else {
            log.error("Invalid configuration key '" + key + "'");
        }
        return ret;
    }

    public long getLong(String key) {
        long ret = 0;
        ConfigValue val = getValue(key);
        if (val != null) {
            ValueType vt = val.getType();
            // Both IntValue (widened to long) and LongValue are accepted; any other type logs an
            // error and yields 0.
            if (vt instanceof IntValue) {
                ret = ((IntValue) vt).intValue();
                if (log.isTraceEnabled()) {
                    log.trace(key + " = " + ret);
                }
            } else if (vt instanceof LongValue) {
                ret = ((LongValue) vt).longValue();
                if (log.isTraceEnabled()) {
                    log.trace(key + " = " + ret);
                }
            } else {
                log.error("Configuration key '" + key + "' is not a numeric value!");
            }
        } else {
            log.error("Invalid configuration key '" + key + "'");
        }
        return ret;
    }

    public boolean getBoolean(String key) {
        boolean ret = false;
        ConfigValue val = getValue(key);
        if (val != null) {
            ValueType vt = val.getType();
            if (vt instanceof BooleanValue) {
                ret = ((BooleanValue) vt).booleanValue();
                if (log.isTraceEnabled()) {
                    log.trace(String.format(" %s = %b", key, ret));
                }
            } else {
                log.error("Configuration key '" + key + "' is not a boolean!");
            }
            // Whatever the type check found, the result is taken from parsing the type's text, so
            // it is true only when that text reads "true" ignoring case.
            ret = Boolean.parseBoolean(val.getType().getValue());
            if (log.isTraceEnabled()) {
                log.trace(String.format(" %s = %b", key, ret));
            }
        } else {
            log.error("Invalid configuration key '" + key + "'");
        }
        return ret;
    }

    public List<ConfigValue> getValues() {
        // The live list, not a copy; changes by the caller affect parsing and writing.
        return values;
    }

    public List<String> getValues(String key) {
        // Null for an unknown key and also for a value with no text; otherwise the text is split
        // by Multivalue using the value's own separator.
        ConfigValue val = getValue(key);
        List<String> ret;
        if (val != null) {
            if (log.isTraceEnabled()) {
                log.trace(String.format(" %s = [", key));
            }
            ret = getValues(val);
        } else {
            log.error("Invalid configuration key '" + key + "'");
            ret = null;
        }
        return ret;
    }

    private List<String> getValues(ConfigValue val) {
        List<String> ret = null;
        String value = val.getType().getValue();
        if (value != null) {
            ret = Multivalue.parse(value, val.getMultiValueSeparator());
            // Secret values are kept out of the trace log.
            if (log.isTraceEnabled() && !val.isSecret()) {
                log.trace(val.getKey() + " = " + ret);
            }
        }
        return ret;
    }

    public <T> T getObject(String key, Class<T> type) {
        T ret = null;
        // Reads the text through get and parses it as JSON into type; null when the key is
        // missing, the value is unset or parsing fails.
        String val = get(key);
        if (val != null) {
            ret = JsonUtils.parseObjectValue(val, type);
            if (ret == null) {
                log.error("Invalid object value '" + val + "' for key " + key);
            }
        }
        return ret;
    }

    public <T> List<T> getObjects(String key, Class<T> type) {
        List<T> ret = null;
        List<String> vals = getValues(key);
        if (vals != null) {
            ret = new ArrayList<>(vals.size());
            for (String val : vals) {
                // Entries that fail to parse are logged and dropped, so the result can be shorter
                // than the stored list.
                T obj = JsonUtils.parseObjectValue(val, type);
                if (obj != null) {
                    ret.add(obj);
                } else {
                    log.error("Invalid object value '" + val + "' for key " + key);
                }
            }
        }
        return ret;
    }

    public ConfigValue add(String key, ValueType type) {
        ConfigValue val = new ConfigValue(key, type);
        add(val);
        return val;
    }

    public ConfigValue add(String key, String defaultValue) {
        ConfigValue val = new ConfigValue(key, defaultValue);
        add(val);
        return val;
    }

    public ConfigValue add(String key, FileProvider prov) {
        ConfigValue val = new ConfigValue(key, prov);
        add(val);
        return val;
    }

    public ConfigValue add(String key, ConfigSection subSchema) {
        // The nested section takes this section's config first; if config is still null here, it
        // receives null, and its setConfig rebuilds its title and description.
        subSchema.setConfig(config);
        ConfigValue val = new ConfigValue(key, subSchema);
        add(val);
        return val;
    }

    public ConfigValue add(String key, ConfigSection subSchema, Class<?> objectClass) {
        subSchema.setConfig(config);
        ConfigValue val = new ConfigValue(key, subSchema, objectClass);
        add(val);
        return val;
    }

    public FieldSet addFieldSet(String legend) {
        // An empty current set is reused and only renamed, so calling this before any value, or
        // twice in a row, leaves no empty set behind. Values added afterwards go into the returned
        // set.
        FieldSet cf = currentFieldSet();
        if (cf.getFields().isEmpty()) {
            cf.setLegend(legend);
        } else {
            cf = new FieldSet(legend);
            fieldSets.add(cf);
        }
        return cf;
    }

    private void add(ConfigValue val) {
        // Links the value to this section, keeps list and map in step, and files it into the last
        // field set; every public add relies on this order.
        val.setSection(this);
        values.add(val);
        valueMap.put(val.getKey(), val);
        currentFieldSet().addField(val);
    }

    private FieldSet currentFieldSet() {
        // Safe to index because fieldSets is seeded in the constructor and never emptied.
        return fieldSets.get(fieldSets.size() - 1);
    }

    public ConfigValue addEncrypted(String key, String defaultValue) {
        // The EncryptedValue type holds the default; isEncrypted on this value later decides
        // whether setPropertyValue encrypts submitted text.
        ConfigValue val = new ConfigValue(key, new EncryptedValue(key, defaultValue));
        add(val);
        return val;
    }

    public ConfigValue add(String key, int defaultValue) {
        ConfigValue val = new ConfigValue(key, defaultValue);
        add(val);
        return val;
    }

    public ConfigValue add(String key, long defaultValue) {
        ConfigValue val = new ConfigValue(key, defaultValue);
        add(val);
        return val;
    }

    public ConfigValue add(String key, boolean defaultValue) {
        ConfigValue val = new ConfigValue(key, defaultValue);
        add(val);
        return val;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public String getKey() {
        return key;
    }

    public ConfigSection addValidator(ConfigValidator validator) {
        validators.add(validator);
        return this;
    }

    public ConfigSection addRemoveValidator(ConfigRemoveValidator validator) {
        removeValidators.add(validator);
        return this;
    }

    public List<ConfigValidator> getValidators() {
        return validators;
    }

    public List<ConfigRemoveValidator> getRemoveValidators() {
        return removeValidators;

    }

    public boolean validate(Config config, ConfigValues values, Messages msg) {
        // Callbacks run first and may change the values and messages. Validators are combined with
        // &=, so all run unless exitValidationAfterFirstError stops at the first failure, and the
        // trial parse always runs. The result is true only if everything passed.
        boolean ret = true;
        executeBeforeValidateCallbacks(values, msg);
        for (ConfigValidator validator : validators) {
            ret &= validator.validate(config, this, values, msg);
            if (exitValidationAfterFirstError && !ret) {
                break;
            }
        }
        ret &= tryParseValues(values, msg);
        return ret;
    }

    private boolean tryParseValues(ConfigValues values, Messages msg) {
        // Parses every value from the converted properties with an empty prefix; one value failing
        // does not stop the others.
        boolean ret = true;
        try {
            Properties props = valuesToProperties(values);
            for (ConfigValue cv : this.values) {
                try {
                    cv.parseValue(this, "", props);
                } catch (ConfigValueException e) {
                    // if error message with the value name was not already added into message list(done in validator), add it
                    if (!msg.contains(Message.Severity.ERROR, e.getKey())) {
                        msg.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage());
                    }
                    ret = false;
                }
            }
        } catch (ConfigValueFormatException e) {
            // if error message with the value name was not already added into message list(done in validator), add it
            if (!msg.contains(Message.Severity.ERROR, e.getKey())) {
                msg.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage());
            }
            ret = false;
        }
        return ret;
    }

    public boolean set(ConfigValues newVals, Messages msg) throws ConfigValueFormatException, ConfigValueException {
        // Unlike validate, parseConfig throws on the first bad value, and modified is set only
        // when no exception occurred; the return value is always true.
        executeBeforeSetCallbacks(newVals, msg);
        Properties props = valuesToProperties(newVals);
        parseConfig("", props);
        modified = true;
        return true;
    }

    private Properties valuesToProperties(ConfigValues newVals) throws ConfigValueFormatException {
        // Builds properties keyed by value key. Maps become JSON, lists are joined, anything else
        // uses its text form. A value missing from the submission is cleared in place, even during
        // validate, except a hidden value that already holds text, which is carried over
        // unchanged.
        Properties props = new Properties();
        String encryptionPassword = null;

        // Any failure or null while reading the password falls back to an empty password, so
        // encryption still runs with an empty password.
        try {
            encryptionPassword = newVals.get(encryptionPasswordKey);
        } catch (Exception e) {
        }
        if (encryptionPassword == null) {
            encryptionPassword = "";
        }

        for (ConfigValue cv : values) {
            String valueKey = cv.getKey();
            Object val = newVals.getValue(valueKey);
            // The password entry is skipped so it is never stored as a configuration value.
            if (valueKey.equals(encryptionPasswordKey)) {
                continue;
            }
            if (val != null) {
                log.trace("{}: '{}'", valueKey, val.getClass());
                if (val instanceof Map) {
                    setPropertyValue(props, cv, JsonUtils.serializeObjectValue((Map) val), encryptionPassword.toCharArray());
                    continue;
                }
                if (val instanceof Boolean) {
                    setPropertyValue(props, cv, val.toString(), encryptionPassword.toCharArray());
                    continue;
                }
                if (val instanceof String) {
                    setPropertyValue(props, cv, (String) val, encryptionPassword.toCharArray());
                    continue;
                }
                if (val instanceof List) {
                    setListPropertyValue(props, cv, (List) val, encryptionPassword.toCharArray());
                    continue;
                } else {
                    log.debug("setting '{}' {} to '{}'", valueKey, val.getClass(), val);
                    setPropertyValue(props, cv, val.toString(), encryptionPassword.toCharArray());
                }
            } else {
                // Hidden fields are usually absent from a submitted form, so keeping their current
                // text stops a form save from wiping them.
                if (cv.isHidden() && cv.getValue() != null) {
                    log.debug("setting '{}' {} to '{}'", valueKey, cv.getFieldClass(), cv.getValue());
                    setPropertyValue(props, cv, cv.getValue(), encryptionPassword.toCharArray());
                } else {
                    cv.clear();
                }
            }
        }
        return props;
    }

    private void setListPropertyValue(Properties props, ConfigValue cv, List val, char[] encryptionPassword) throws ConfigValueFormatException {
        // Empty entries are skipped, so ["a", "", "b"] with separator ',' joins to "a" + ',' + "b"
        // after escaping each entry. A list with no non-empty entry clears the value instead of
        // storing an empty string.
        StringBuilder sb = new StringBuilder(500);
        char separator = cv.getMultiValueSeparator();
        for (Object v : val) {
            String strVal;
            if (v instanceof Map) {
                strVal = JsonUtils.serializeObjectValue((Map) v);
            } else {
                strVal = v.toString();
            }
            log.debug("+{}", strVal);
            if (!strVal.isEmpty()) {
                if (sb.length() != 0) {
                    sb.append(separator);
                }
                sb.append(Multivalue.escapeValue(strVal, separator));
            }
        }
        if (sb.length() != 0) {
            setPropertyValue(props, cv, sb.toString(), encryptionPassword);
        } else {
            cv.clear();
        }
    }

    private void executeBeforeSetCallbacks(ConfigValues newVals, Messages msg) {
        for (ConfigValuesProcessor callback : beforeSetCallbacks) {
            callback.process(newVals, msg);
        }
    }

    private void executeBeforeValidateCallbacks(ConfigValues newVals, Messages msg) {
        for (ConfigValuesProcessor callback : beforeValidateCallbacks) {
            callback.process(newVals, msg);
        }
    }

    private void setPropertyValue(Properties props, ConfigValue cv, String val, char[] encryptionPassword) throws ConfigValueFormatException {
        // Encrypted values are stored encrypted with the submitted password. Failure becomes a
        // ConfigValueFormatException with an empty key, carrying the value key only in its
        // message.
        String encodedValue;
        if (cv.isEncrypted()) {
            try {
                encodedValue = EncryptedValue.encrypt(val, encryptionPassword);
            } catch (GeneralSecurityException e) {
                throw new ConfigValueFormatException("", "Error encrypting config value '" + cv.getKey() + "' (reason: " + e.getMessage() + ")", e);
            }
        } else {
            encodedValue = val;
        }
        props.setProperty(cv.getKey(), encodedValue);
    }

    public void parseConfig(String prefix, Properties config) throws ConfigValueFormatException, ConfigValueException {
        // Reads each value under prefix in declaration order and stops at the first exception, so
        // later values keep their previous state.
        for (ConfigValue cv : values) {
            cv.read(this, prefix, config);
        }
    }

    public void parseConfig(String prefix, Properties config, Messages msg) {
        // Lenient variant that continues past errors. Missing and badly formatted values are
        // reported with resource keys such as getResourcePrefix() + "err.valuemissing". With msg
        // null, those errors are silently dropped.
        for (ConfigValue cv : values) {
            try {
                cv.read(this, prefix, config);
            } catch (ConfigValueMissingException e) {
                if (msg != null) {
                    msg.addError(e.getKey(), "Missing mandatory value!").t(getResourcePrefix() + "err.valuemissing");
                }
            } catch (ConfigValueFormatException e) {
                if (msg != null) {
                    msg.addError(e.getKey(), "Invalid value format!").t(getResourcePrefix() + "err.valueformat");
                }
            }
        }
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public ConfigSection setEncryptionPasswordKey(String key) {
        this.encryptionPasswordKey = key;
        return this;
    }

    public String getEncryptionPasswordKey() {
        return encryptionPasswordKey;
    }

    public boolean testPassword(ConfigValues vals, Messages msg) {
        // Returns true when no password is available, even though getEncryptionPassword may have
        // added an error. Otherwise it tries to decrypt each encrypted value, and the first
        // failure adds an "Invalid password" error under the password key and returns false.
        char[] passwordChars = getEncryptionPassword(vals, msg);
        if (passwordChars == null) {
            return true;
        }

        for (ConfigValue cv : values) {
            if (cv.isEncrypted()) {
                try {
                    cv.getValue(passwordChars);
                } catch (GeneralSecurityException e) {
                    msg.addError(encryptionPasswordKey, "Invalid password").t(getResourcePrefix() + "err.invalidpass");
                    if (log.isDebugEnabled()) {
                        log.debug("failed to decrypt config value " + cv.getKey() + " :" + e.getMessage(), e);
                    }
                    return false;
                }
            }
        }
        return true;
    }

    public char[] getEncryptionPassword(ConfigValues vals, Messages msg) {
        // A null key returns null without any message; a key with no submitted value returns null
        // and adds an error.
        if (encryptionPasswordKey != null) {
            String encryptionPassword = ValueUtil.safeToString(vals.getValue(encryptionPasswordKey));
            if (encryptionPassword != null) {
                return encryptionPassword.toCharArray();
            } else {
                msg.addError("No encryption password specified!").t(getResourcePrefix() + "err.nopass");
            }
        }
        return null;
    }

    public <E extends Enum<E>> ConfigValue add(String key, E defaultValue) {
        // The key doubles as the source key, and the enum class is taken from the default
        // constant, so defaultValue must not be null.
        return add(key, key, defaultValue.getDeclaringClass(), defaultValue);
    }

    public <E extends Enum<E>> ConfigValue add(String key, E defaultValue, Set<E> permittedValues) {
        return add(key, key, defaultValue.getDeclaringClass(), defaultValue, permittedValues);
    }

    public <E extends Enum<E>> ConfigValue add(String key, Class<E> enumClass) {
        // No default: the enum value starts without a selected constant.
        return add(key, key, enumClass, null);
    }

    public <E extends Enum<E>> ConfigValue add(String key, String srcKey, Class<E> enumClass) {
        return add(key, srcKey, enumClass, null);
    }

    public <E extends Enum<E>> ConfigValue add(String key, Class<E> enumClass, E defaultValue) {
        ConfigValue val = new ConfigValue(key, key, new EnumClass<E>(enumClass, defaultValue));
        add(val);
        return val;
    }

    public <E extends Enum<E>> ConfigValue add(String key, String srcKey, Class<E> enumClass, E defaultValue) {
        ConfigValue val = new ConfigValue(key, srcKey, new EnumClass<E>(enumClass, defaultValue));
        add(val);
        return val;
    }

    public <E extends Enum<E>> ConfigValue add(String key, String srcKey, Class<E> enumClass, E defaultValue, Set<E> permittedValues) {
        ConfigValue val = new ConfigValue(key, srcKey, new EnumClass<E>(enumClass, defaultValue, permittedValues));
        add(val);
        return val;
    }

    public ConfigValue add(String key, EnumSource enumSrc) {
        ConfigValue val = new ConfigValue(key, enumSrc);
        add(val);
        return val;
    }

    public boolean shouldDisplay(String key) {
        // False for an unknown key. Each display condition maps another value's key to the allowed
        // values, and all conditions must hold. For example {"mode": ["a", "b"]} shows the field
        // only while mode's current value is among those. A condition naming an unknown value
        // hides the field.
        boolean ret = true;
        ConfigValue cv = getValue(key);
        if (cv != null) {
            Map<String, String[]> conds = cv.getDisplayIf();
            if (conds != null) {
                for (Map.Entry<String, String[]> cond : conds.entrySet()) {
                    ConfigValue condVal = valueMap.get(cond.getKey());
                    if (condVal != null) {
                        String val = condVal.getValue();
                        ret &= ValueUtil.contains(cond.getValue(), val);
                    } else {
                        ret = false;
                    }
                }
            }
        } else {
            ret = false;
        }
        return ret;
    }

    public boolean shouldDisplayFieldset(final FieldSet fs, boolean showHiddenOptions) {
        // True if at least one field is shown, where hidden fields count only when
        // showHiddenOptions is true; an empty field set is never shown.
        boolean ret = false;
        for (ConfigValue cv : fs.getFields()) {
            ret |= (shouldDisplay(cv.getKey()) && !(cv.isHidden() && !showHiddenOptions));
        }
        return ret;
    }

    public List<FieldSet> getFieldSets() {
        return fieldSets;
    }

    public ConfigSection copy(String targetKey) {
        // The argument becomes the instance ID, and the copy's key is derived from it.
        return new ConfigSection(targetKey, this);
    }

    public void setTemplate(boolean val) {
        this.template = val;
    }

    public boolean isTemplate() {
        return template;
    }

    /**
     * @return key modifing section instance (section tag) in Config
     */
    public String getInstanceIDKey() {
        return instanceIDKey;
    }

    public void setInstanceIDKey(String instanceIDKey) {
        this.instanceIDKey = instanceIDKey;
    }

    /**
     * @return the srcTemplate
     */
    public ConfigSection getSrcTemplate() {
        return srcTemplate;
    }

    public void addInstance(String instID) {
        // Duplicates are not checked; removeInstance drops only the first matching entry.
        instances.add(instID);
    }

    public void removeInstance(String instID) {
        if (log.isDebugEnabled()) {
            log.debug(key + " removing instance " + instID);
        }
        instances.remove(instID);
    }

    public void clear() {
        // Only the instance list is dropped; the values keep their current state, yet the section
        // is flagged modified.
        instances.clear();
        modified = true;
    }

    public List<String> getInstances() {
        return instances;
    }

    public String getInstanceID() {
        return instanceID;
    }

    /**
     * @return key prefix identifying section values
     */
    public String getInstancePrefix() {
        // An instance of template "smtp" with ID "2" gets "smtp_2_"; a plain section falls back to
        // its resource key prefix, which is "" without nested keys.
        return srcTemplate == null ? getKeyPrefix() : srcTemplate.getKey() + "_" + instanceID + "_";
    }

    public String format(String msg, List<String> args) {
        // Each argument is resolved through getExpressionValue before Localized.msg fills the
        // placeholders; an unresolved argument becomes null. An empty message yields "" without
        // resolving anything.
        if (ValueUtil.isNotEmpty(msg)) {
            String vals[] = new String[args.size()];
            for (int i = 0; i < args.size(); i++) {
                String arg = args.get(i);
                vals[i] = getExpressionValue(arg, null);
            }
            return Localized.msg(msg, (Object[]) vals);
        } else {
            return "";
        }
    }

    private String getExpressionValue(String expr, String defaultVal) {
        // The expression lists alternatives separated by '!', tried in order until one yields
        // non-null. For "primary!backup" the backup value is used only when primary's value is
        // null.
        String ret = null;
        List<String> valueKeys = Multivalue.parse(expr, '!');
        for (String valueKey : valueKeys) {
            if (valueKey.startsWith("m:")) {
                // An "m:" entry is returned as a message key; a '+' after the prefix appends
                // another value's text, so "m:color.+theme" with theme "dark" gives
                // "m:color.dark".
                int plus = valueKey.indexOf('+', 2);
                if (plus != -1) {
                    ConfigValue val = getValue(valueKey.substring(plus + 1));
                    ret = valueKey.substring(0, plus) + val.getValue();
                } else {
                    ret = valueKey;
                }
            } else if (valueKey.startsWith("l:")) {
                // An "l:" entry returns the localized value of the named value.
                ConfigValue val = getValue(valueKey.substring(2));
                ret = val.getLocalizedValue();
            } else {
                ret = get(valueKey);
            }
            if (ret != null) {
                break;
            }
        }

        if (ret == null) {
            ret = defaultVal;
        }

        return ret;
    }

    /**
     * Check if the specified section instance is used anywhere in the current section
     * @param templateKey
     * @param instanceID - instance ID
     * @return
     */
    public boolean isReferenced(String templateKey, String instanceID) {
        // Looks for an enum value whose options are the instances of templateKey and whose current
        // value equals instanceID; instanceID must be non-null.
        boolean ret = false;
        for (ConfigValue cv : values) {
            ValueType type = cv.getType();
            if (type instanceof EnumValue) {
                if (((EnumValue) type).getEnumSrc() instanceof SectionInstances) {
                    SectionInstances enumSrc = (SectionInstances) ((EnumValue) type).getEnumSrc();
                    if (enumSrc.getSectionKey().equals(templateKey) && instanceID.equals(type.getValue())) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    public void setConfig(Config config) {
        // A plain section rebuilds its resource keys from the config prefix; with nested keys, key
        // "db" and a config prefix "app.", the title becomes "m:app.db.db.title". An instance
        // simply takes the template's texts.
        this.config = config;
        if (srcTemplate == null) {
            title = "m:" + getResourcePrefix() + key + ".title";
            description = "m:" + getResourcePrefix() + key + ".desc";
        } else {
            title = srcTemplate.getTitle();
            description = srcTemplate.getDescription();
        }

    }

    public boolean useNestedResourceKeys() {
        // Nested keys are on when set here, when an explicit keyPrefix exists, or when the config
        // asks for them.
        return (nestedResourceKeys || keyPrefix != null || (config != null && config.useNestedResourceKeys()));
    }

    public void setNestedResourceKeys(boolean nestedResourceKeys) {
        this.nestedResourceKeys = nestedResourceKeys;
    }

    public void write(Writer wrt, Set<String> filter, int flags, ResourceBundle messages) throws IOException {
        // The instance prefix is written only when the flags ask for it. The section header falls
        // back to the title when the description localizes to nothing. A null filter writes every
        // value. Lines end with CRLF.
        String instancePrefix;
        if (Config.writeInstancePrefix(flags)) {
            instancePrefix = getInstancePrefix();
        } else {
            instancePrefix = "";
        }

        if (Config.writeComments(flags)) {
            String desc = getDescription() != null ? Localized._T(messages, getDescription()) : null;
            if (desc == null || desc.isEmpty()) {
                desc = Localized._T(messages, getTitle());
            }
            if (desc != null && !desc.isEmpty()) {
                wrt.write("### " + desc + "\r\n");
            }
        }

        for (ConfigValue cv : values) {
            if (filter == null || filter.contains(cv.getKey())) {
                writeValue(wrt, instancePrefix, cv, flags, messages);
            }
        }
    }

    public String encodeValue(ConfigValue cv, String value) {
        // Secret plain string values are written encrypted with Config.FIXED_KEY behind
        // SECRET_VALUE_PREFIX. If that fails, the error is only logged and the text goes out as
        // given, without multiline encoding. All other values go through Multiline.encode.
        if (cv.isSecret() && !cv.isEncrypted() && cv.getType() instanceof StringValue) {
            try {
                value = Config.SECRET_VALUE_PREFIX + PBE.encrypt(value, Config.FIXED_KEY);
            } catch (GeneralSecurityException e) {
                log.debug("error encrypting secret value: " + e.getMessage());
            }
        } else {
            value = Multiline.encode(value);
        }
        return value;
    }

    private void writeValue(Writer wrt, String instancePrefix, ConfigValue cv, int flags, ResourceBundle messages) throws IOException {
        //write current value or default value or skip
        String value = cv.getValue();
        String defaultValue = ValueUtil.trimToEmpty(cv.getDefaultValue());
        value = value == null ? defaultValue : value;
        String encodedValue = encodeValue(cv, value);

        if (!value.equals(defaultValue) || cv.isDisplayed()) {
            if (Config.writeComments(flags)) {
                if (ValueUtil.isNotEmpty(cv.getDescription())) {
                    String comment = getDescriptionAsComment(Localized._T(messages, cv.getDescription()));
                    wrt.write("# " + Localized._T(messages, cv.getLabel()) + " - " + comment + "\r\n");
                } else {
                    wrt.write("# " + cv.getLabel() + "\r\n");
                }

                // For default "10" and value "20" this writes "# default value: 10" and then
                // "key=20"; encrypted and secret values never show their default.
                if (!value.equals(defaultValue)) {
                    if (!cv.isEncrypted() && !cv.isSecret()) {
                        wrt.write("# default value: " + defaultValue + "\r\n");
                    }
                    wrt.write(instancePrefix + cv.getKey() + "=" + encodedValue + "\r\n");
                    wrt.write("\r\n");
                } else {
                    // An unchanged value appears as a commented line and becomes active only when
                    // the flags request defaults.
                    if (!cv.isEncrypted() && !cv.isSecret()) {
                        wrt.write("# " + instancePrefix + cv.getKey() + "=" + defaultValue + "\r\n");
                    }
                    if (Config.writeDefaults(flags)) {
                        wrt.write(instancePrefix + cv.getKey() + "=" + encodedValue + "\r\n");
                    }
                    wrt.write("\r\n");
                }
            } else if (Config.writeDefaults(flags) || !value.equals(defaultValue)) {
                wrt.write(instancePrefix + cv.getKey() + "=" + encodedValue + "\r\n");
            }
        }
    }

    private String getDescriptionAsComment(final String desc) {
        // Strips a few HTML tags and continues line breaks as comment lines, so "a<br/>b" becomes
        // "a", a newline, then "# b".
        return desc.replace("\n", "\n# ").replace("<pre>", "").replace("</strong>", "").replace("</pre>", "").replace("<br/>", "\n# ").replace("<strong>", "");
    }

    public void validateRemove(ConfigSection section) throws ConfigInvalidException {
        // Each remove validator checks the section about to be removed against this section's
        // config; the first one that throws ConfigInvalidException stops the loop.
        for (ConfigRemoveValidator validator : removeValidators) {
            validator.validate(config, section);
        }
    }
}
