/*
 * Builds JSON form definitions for configuration sections through a Jackson streaming generator,
 * and converts dates and object values to and from strings. writeFormDefinition opens one object
 * with a "form" header, then writeConfigSectionFields adds "schema" (editor descriptions from
 * writeValueSchema and writeValueType), "defaults" (current or default values from writeValue)
 * and, when there is more than one field set, "fieldsets". Hidden values are skipped unless
 * showHidden is set, and encrypted values add a synthetic password field. A shared static
 * ObjectMapper backs the parse and serialize helpers, which log errors and return null or "{}"
 * instead of throwing.
 */
package cz.drabevex.libs.config.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import cz.drabevex.libs.config.BooleanValue;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.config.EnumList;
import cz.drabevex.libs.config.EnumValue;
import cz.drabevex.libs.config.FieldSet;
import cz.drabevex.libs.config.FileValue;
import cz.drabevex.libs.config.IntValue;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.config.ObjectValue;
import cz.drabevex.libs.config.ValueType;
import cz.drabevex.libs.util.EnumValueUtil;
import cz.drabevex.libs.util.ValueUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtils {
	private static final Logger log = LoggerFactory.getLogger(JsonUtils.class);

	/**
	 * With failOnUnknownId false, objects that name a filter id not registered here are serialized
	 * without a filter instead of raising an error.
	 */
	private static final FilterProvider defaultFilterProvider = new SimpleFilterProvider().setFailOnUnknownId(false);

	/**
	 * Must stay below defaultFilterProvider: static fields initialize in textual order, so moving
	 * this line up would hand setFilters a null provider.
	 */
	private static final ObjectMapper objectMapper = createDefaultMapper();

	/**
	 * A MappingJsonFactory gives its generators an ObjectMapper codec, which writeTree in
	 * writeOptionalJsonStringField needs.
	 */
	private static final JsonFactory jsonFactory = new MappingJsonFactory();

	/**
	 * A new formatter is built per call because SimpleDateFormat keeps mutable state and is not
	 * thread-safe. The 'Z' is a literal, so the zone is forced to UTC to keep that suffix true.
	 */
	private static SimpleDateFormat dateFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private static ObjectMapper createDefaultMapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.setFilters(defaultFilterProvider);
		return mapper;
	}

	/**
	 * Returns null both for empty input, as ValueUtil.isEmpty judges it, and for text the pattern
	 * cannot parse, so callers cannot tell the two apart.
	 */
	public static Date parseDate(String date) {
		if (ValueUtil.isEmpty(date)) {
			return null;
		}

		try {
			return dateFormat().parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String formatDate(Date date) {
		return dateFormat().format(date);
	}

	/**
	 * Uses a null password, so encrypted values are read through getValue(null).
	 */
	public static void writeFormDefinition(JsonGenerator gen, Config config, String sectionKey) throws JsonGenerationException, IOException, GeneralSecurityException {
		writeFormDefinition(gen, config, null, sectionKey);
	}

	public static void writeFormDefinition(JsonGenerator gen, Config config, char[] encryptionPassword, String sectionKey) throws JsonGenerationException, IOException,
			GeneralSecurityException {
		// The "showHiddenOptions" flag is read from the config itself, with false as the default,
		// and is passed down to every writer below.
		boolean showHidden = config.getOptionalBoolean("showHiddenOptions", false);
		ConfigSection section = config.getSection(sectionKey);

		// Output shape: { "form": {id, title, description, note?}, "schema": {...}, "defaults":
		// {...}, "fieldsets": [...]? }.
		gen.writeStartObject();

		// form
		gen.writeObjectFieldStart("form");
		gen.writeStringField("id", section.getKey());
		gen.writeStringField("title", section.getTitle());
		gen.writeStringField("description", section.getDescription());
		writeFormNote(gen, section);
		gen.writeEndObject();

		writeConfigSectionFields(gen, encryptionPassword, section, showHidden);

		gen.writeEndObject();
	}

	private static void writeFormNote(JsonGenerator gen, ConfigSection section) throws JsonGenerationException, IOException {
		// The required-fields note is written for templates even without required values, because
		// templates always gain the required instance ID field.
		if (section.isTemplate() || hasRequiredFields(section)) {
			gen.writeStringField("note", "m:field.required.note");
		}
	}

	/**
	 * Stops at the first non-optional value; an empty section yields false.
	 */
	private static boolean hasRequiredFields(ConfigSection section) {
		boolean ret = false;
		for (ConfigValue cv : section.getValues()) {
			if (!cv.isOptional()) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * Writes one object per field set, with its legend, an optional type and the keys of its
	 * visible fields. For templates the instance ID key leads only the first set. The password key
	 * is appended only to the first set's list, and only when that set held a visible encrypted
	 * field, because the check runs while first is still true.
	 */
	private static void writeFieldSets(JsonGenerator gen, ConfigSection section, boolean showHidden) throws JsonGenerationException, IOException {
		boolean first = true;
		boolean encrypted = false;
		// legend
		for (FieldSet fs : section.getFieldSets()) {
			gen.writeStartObject();
			gen.writeStringField("legend", fs.getLegend());

			String type = fs.getType();
			if (type != null) {
				gen.writeStringField("type", type);
			}

			// fields
			gen.writeArrayFieldStart("fields");
			if (first && section.isTemplate()) { // instance ID
				gen.writeString(section.getInstanceIDKey());
			}
			for (ConfigValue val : fs.getFields()) {
				if (val.isHidden() && !showHidden) {
					continue;
				}

				if (val.isEncrypted()) {
					encrypted = true;
				}
				gen.writeString(val.getKey());
			}

			if (first && encrypted) {
				gen.writeString(section.getEncryptionPasswordKey());
			}

			// Cleared after the first set so the instance ID and password keys are added only
			// once.
			first = false;
			gen.writeEndArray();

			gen.writeEndObject();
		}
	}

	/**
	 * Schema, defaults and fieldsets are written in that order. With a single field set no layout
	 * is written, so field order comes from the schema alone.
	 */
	private static void writeConfigSectionFields(JsonGenerator gen, char[] encryptionPassword, ConfigSection section, boolean showHidden) throws IOException,
			JsonGenerationException, GeneralSecurityException {
		List<ConfigValue> values = section.getValues();

		// schema
		gen.writeObjectFieldStart("schema");
		// Synthetic required field, limited to INSTANCE_ID_MAXLEN characters. It is written with
		// showHidden true so it is never skipped.
		if (section.isTemplate()) { // instance ID
			String instanceIDKey = section.getInstanceIDKey();
			ConfigValue instanceID = new ConfigValue(instanceIDKey);
			instanceID.setRequired();
			// The attribute string is later parsed as JSON by writeOptionalJsonStringField, so it
			// lands as a nested object rather than as a string.
			instanceID.setEditorAttrs("{ \"maxlength\" : " + Config.INSTANCE_ID_MAXLEN + " }");
			writeValueSchema(gen, instanceID, true);
		}
		writeFormSchemaValues(gen, values, section.getEncryptionPasswordKey(), showHidden);
		gen.writeEndObject();

		// defaults
		gen.writeObjectFieldStart("defaults");
		// Defaults come from the same value list as the schema, decrypted with the supplied
		// password, which may be null.
		writeValues(gen, values, encryptionPassword, showHidden);
		gen.writeEndObject();

		if (section.getFieldSets().size() > 1) {
			gen.writeArrayFieldStart("fieldsets");
			writeFieldSets(gen, section, showHidden);
			gen.writeEndArray();
		}
	}

	/**
	 * Read-only values get a TextDisplay schema and the rest get a full editor schema. The
	 * encrypted flag is set before any hidden check, so a hidden encrypted value still adds the
	 * password field. With key "pwd", that field gets labels "m:cfg.pwd.label" and
	 * "m:cfg.pwd.desc" and is marked secret.
	 */
	public static void writeFormSchemaValues(JsonGenerator gen, List<ConfigValue> values, String encryptionPasswordKey, boolean showHidden) throws JsonGenerationException,
			IOException {
		boolean encrypted = false;
		for (ConfigValue val : values) {
			if (val.isEncrypted()) {
				encrypted = true;
			}

			if (!val.isReadOnly()) {
				writeValueSchema(gen, val, showHidden);
			} else {
				writeReadOnlyValueSchema(gen, val, showHidden);
			}
		}

		if (encrypted) {
			ConfigValue sectionPassword = new ConfigValue(encryptionPasswordKey);
			sectionPassword.setLabel("m:cfg." + encryptionPasswordKey + ".label").setDescription("m:cfg." + encryptionPasswordKey + ".desc").setSecret();
			// Forced visible (showHidden true) so the password input cannot be skipped.
			writeValueSchema(gen, sectionPassword, true);
		}
	}

	/**
	 * Mirrors writeValueSchema with a fixed TextDisplay type and without disableOnHide or any
	 * type-specific options.
	 */
	private static void writeReadOnlyValueSchema(JsonGenerator gen, ConfigValue val, boolean showHidden) throws JsonGenerationException, IOException {
		if (val.isHidden() && !showHidden) {
			return;
		}

		gen.writeObjectFieldStart(val.getKey());
		gen.writeStringField("type", "TextDisplay");
		if (val.isReadOnly()) {
			gen.writeBooleanField("readOnly", true);
		}

		String placeholder = val.getExample();
		if (placeholder != null) {
			gen.writeStringField("placeholder", placeholder);
		}
		writeOptionalStringField(gen, "editorClass", val.getEditorClass());
		writeOptionalJsonStringField(gen, "editorAttrs", val.getEditorAttrs());

		// An explicit field class wins; otherwise a non-optional value gets the "required" class.
		String fieldClass = val.getFieldClass();
		if (fieldClass != null) {
			writeOptionalStringField(gen, "fieldClass", val.getFieldClass());
		} else if (!val.isOptional()) {
			writeOptionalStringField(gen, "fieldClass", "required");
		}
		writeOptionalJsonStringField(gen, "fieldAttrs", val.getFieldAttrs());

		writeOptionalStringField(gen, "valueLabel", val.getValueLabel());
		writeOptionalStringField(gen, "description", val.getDescription());
		writeOptionalStringField(gen, "valueDescription", val.getValueDescription());
		writeVisibilityRules(gen, val);
		gen.writeStringField("title", val.getLabel());
		writeValueAttributes(gen, val);

		gen.writeEndObject();
	}

	public static void writeValues(JsonGenerator gen, List<ConfigValue> values, boolean showHidden) throws JsonGenerationException, IOException, GeneralSecurityException {
		writeValues(gen, values, null, showHidden);
	}

	/**
	 * Hidden values are left out of the defaults unless showHidden is set, matching the schema so
	 * each default has a field.
	 */
	public static void writeValues(JsonGenerator gen, List<ConfigValue> values, char[] encryptionPassword, boolean showHidden) throws JsonGenerationException, IOException,
			GeneralSecurityException {
		for (ConfigValue val : values) {
			if (val.isHidden() && !showHidden) {
				continue;
			}

			writeValue(gen, val, encryptionPassword);
		}
	}

	/**
	 * Takes the stored value, decrypted with the password when encrypted, then falls back to the
	 * default; if both are null nothing is written. Returns the string that was used, or null.
	 * Multivalues become an array split on the value's separator; single values become a boolean,
	 * an enum object or a plain string.
	 */
	public static String writeValue(JsonGenerator gen, ConfigValue val, char[] encryptionPassword) throws GeneralSecurityException, IOException, JsonGenerationException {
		String stringValue;

		if (val.isEncrypted()) {
			stringValue = val.getValue(encryptionPassword);
		} else {
			stringValue = val.getValue();
		}

		if (stringValue == null) {
			stringValue = val.getDefaultValue();
		}

		if (stringValue != null) {
			if (val.isMultivalue()) {
				gen.writeArrayFieldStart(val.getKey());
				List<String> vals = Multivalue.parse(stringValue, val.getMultiValueSeparator());
				for (String item : vals) {
					// Each item goes in as raw JSON text, so object items must already hold valid
					// JSON or the output breaks.
					if (val.getType() instanceof ObjectValue) {
						gen.writeRawValue(item);
					} else if (val.getType() instanceof EnumList) {
						EnumList type = (EnumList) val.getType();
						String enumValue = EnumValueUtil.parseEnumValue(item);
						gen.writeStartObject();
						gen.writeStringField("value", enumValue);
						gen.writeStringField("label", type.getLocalizedValue(enumValue));
						gen.writeEndObject();
					} else {
						gen.writeString(item);
					}
				}
				gen.writeEndArray();
			} else {
				if (val.getType() instanceof BooleanValue) {
					// Boolean.parseBoolean ignores case: "TRUE" gives true, while "yes" or "1"
					// give false.
					gen.writeBooleanField(val.getKey(), Boolean.parseBoolean(stringValue));
				} else if (val.getType() instanceof EnumValue && val.is("objectValue")) {
					gen.writeObjectFieldStart(val.getKey());
					gen.writeStringField("value", stringValue);
					gen.writeStringField("label", val.getLocalizedValue());
					gen.writeEndObject();
				} else {
					// Masking affects only the debug log; the value itself is still written in
					// clear to the output.
					if (val.isEncrypted() || val.isSecret()) {
						log.debug("json out: '" + val.getKey() + "' : *********");
					} else {
						log.debug("json out: '" + val.getKey() + "' : '" + stringValue + "'");
					}
					gen.writeStringField(val.getKey(), stringValue);
				}
			}
		}

		return stringValue;
	}

	/**
	 * Schema entry under the value's key: the type first, then flags, editor and field hints,
	 * visibility rules, the title and attributes.
	 */
	private static void writeValueSchema(JsonGenerator gen, ConfigValue val, boolean showHidden) throws IOException, JsonGenerationException {
		if (val.isHidden() && !showHidden) {
			return;
		}

		gen.writeObjectFieldStart(val.getKey());

		writeValueType(gen, val);

		if (val.isReadOnly()) {
			gen.writeBooleanField("readOnly", true);
		}

		if (val.isDisableOnHide()) {
			gen.writeBooleanField("disableOnHide", true);
		}

		String placeholder = val.getExample();
		if (placeholder != null) {
			gen.writeStringField("placeholder", placeholder);
		}
		writeOptionalStringField(gen, "editorClass", val.getEditorClass());
		writeOptionalJsonStringField(gen, "editorAttrs", val.getEditorAttrs());

		String fieldClass = val.getFieldClass();
		if (fieldClass != null) {
			writeOptionalStringField(gen, "fieldClass", val.getFieldClass());
		} else if (!val.isOptional()) {
			writeOptionalStringField(gen, "fieldClass", "required");
		}
		writeOptionalJsonStringField(gen, "fieldAttrs", val.getFieldAttrs());

		writeOptionalStringField(gen, "valueLabel", val.getValueLabel());
		writeOptionalStringField(gen, "description", val.getDescription());
		writeOptionalStringField(gen, "valueDescription", val.getValueDescription());
		writeVisibilityRules(gen, val);
		gen.writeStringField("title", val.getLabel());
		writeValueAttributes(gen, val);

		gen.writeEndObject();
	}

	/**
	 * Boolean attributes stay JSON booleans and everything else goes through toString, so {"max":
	 * 5} becomes "attributes": {"max": "5"}. A null or empty map writes nothing.
	 */
	private static void writeValueAttributes(JsonGenerator gen, ConfigValue val) throws IOException, JsonGenerationException {
		Map<String, Object> attributes = val.getAttributes();
		if (attributes != null && !attributes.isEmpty()) {
			gen.writeObjectFieldStart("attributes");
			
			for (Map.Entry<String, Object> entry : attributes.entrySet()) {
				String key = entry.getKey();
				Object attr = entry.getValue();
				if (attr instanceof Boolean) {
					gen.writeBooleanField(key, (Boolean)attr);
				} else {
					gen.writeStringField(key, attr.toString());
				}
			}
			
			gen.writeEndObject();
		}
	}

	/**
	 * Each controlling key maps to its allowed values, e.g. {"mode": ["a","b"]} becomes
	 * "displayIf": {"mode": ["a","b"]}. An empty map still writes an empty object.
	 */
	public static void writeVisibilityRules(JsonGenerator gen, ConfigValue val) throws IOException, JsonGenerationException {
		Map<String, String[]> displayIf = val.getDisplayIf();
		if (displayIf != null) {
			gen.writeObjectFieldStart("displayIf");
			for (Map.Entry<String, String[]> field : displayIf.entrySet()) {
				gen.writeArrayFieldStart(field.getKey());
				for (String fieldVal : field.getValue()) {
					gen.writeString(fieldVal);
				}
				gen.writeEndArray();
			}
			gen.writeEndObject();
		}
	}

	/**
	 * The order of branches decides the type. Single-valued enums are tested first, so enum
	 * multivalues fall to the List/TreeList branch. Booleans prefer CheckboxWithNote, then Radio
	 * or Select with true/false options, then Checkbox. For plain values an editor type beats the
	 * secret flag, so a secret value with an editor type does not get PasswordExt.
	 */
	public static void writeValueType(JsonGenerator gen, ConfigValue val) throws IOException, JsonGenerationException {
		ValueType type = val.getType();
		String editorType = val.getEditorType();

		if ((type instanceof EnumValue) && !val.isMultivalue()) {
			writeSelectFieldSchema(gen, val);
		} else if (type instanceof IntValue) {
			if (ValueUtil.isNotBlank(editorType)) {
				gen.writeStringField("type", editorType);
			} else {
				gen.writeStringField("type", "Number");
			}
		} else if (type instanceof BooleanValue) {
			String note = val.getNote();
			if (ValueUtil.isNotBlank(note)) {
				gen.writeStringField("type", "CheckboxWithNote");
				gen.writeStringField("note", note);
			} else if ("Radio".equals(editorType) || "Select".equals(editorType)) {
				gen.writeStringField("type", editorType);
				writeBooleanOptions(gen, val);
			} else {
				gen.writeStringField("type", "Checkbox");
			}
		} else if (type instanceof FileValue) {
			gen.writeStringField("type", "Filepicker");
			// The upload URL is simply the value's key.
			writeOptionalStringField(gen, "uploadURL", val.getKey());
		} else if (val.isMultivalue()) {
			String itemClass = val.getItemClass();
			if (itemClass == null) {
				gen.writeStringField("type", "List");
			} else {
				gen.writeStringField("type", "TreeList");
				writeItemClass(gen, val, type, itemClass);
			}

			if (type instanceof ObjectValue) {
				gen.writeStringField("listType", "Object");
				writeObjectSubschema(gen, (ObjectValue) type);
			}
		} else if (ValueUtil.isNotBlank(editorType)) {
			gen.writeStringField("type", editorType);
			String itemClass = val.getItemClass();
			if (itemClass != null) {
				writeItemClass(gen, val, type, itemClass);
			}
		} else if (val.isSecret()) {
			gen.writeStringField("type", "PasswordExt");
		} else {
			gen.writeStringField("type", "Text");
		}
	}

	/**
	 * Wraps the item class in "treeOptions" and, for enum types, adds their options under
	 * "values".
	 */
	private static void writeItemClass(JsonGenerator gen, ConfigValue val, ValueType type, String itemClass) throws IOException {
		gen.writeObjectFieldStart("treeOptions");
		gen.writeStringField("itemClass", itemClass);

		if (type instanceof EnumValue) {
			gen.writeArrayFieldStart("values");
			EnumValue ev = (EnumValue) val.getType();
			writeEnumValues(gen, val, ev);
			gen.writeEndArray();
		}

		gen.writeEndObject();
	}

	/**
	 * Subschema values are all written, hidden or not, and decrypted with a null password. A
	 * security exception is logged and not rethrown; the default value object is still closed,
	 * and the subschema is then left out.
	 */
	public static void writeObjectSubschema(JsonGenerator gen, ObjectValue obj) throws IOException, JsonGenerationException {
		try {
			ConfigSection subSchema = obj.getSubSchema();

			// default value
			gen.writeObjectFieldStart("defaultValue");
			try {
				writeValues(gen, subSchema.getValues(), true);
			} finally {
				gen.writeEndObject();
			}

			// subSchema
			gen.writeObjectFieldStart("subSchema");
			// The subschema uses its own section's password key, not the parent's.
			writeFormSchemaValues(gen, subSchema.getValues(), subSchema.getEncryptionPasswordKey(), true);
			gen.writeEndObject();
		} catch (GeneralSecurityException e) {
			log.error("error writing subSchema default value: ", e);
		}
	}

	/**
	 * A value with "listUri" gets a SelectList with no options here. Otherwise the editor type, or
	 * "Select" by default, is written with the enum options.
	 */
	private static void writeSelectFieldSchema(JsonGenerator gen, ConfigValue val) throws IOException, JsonGenerationException {
		boolean remote = val.has("listUri");
		if (remote) {
			gen.writeStringField("type", "SelectList");
		} else {
			String editorType = ValueUtil.isNotBlank(val.getEditorType()) ? val.getEditorType() : "Select";
			gen.writeStringField("type", editorType);
			gen.writeArrayFieldStart("options");
			EnumValue ev = (EnumValue) val.getType();
			writeEnumValues(gen, val, ev);
			gen.writeEndArray();
		}
	}

	/**
	 * Labels are resource keys built from prefix and key: with prefix "cfg." and key "debug", the
	 * true option reads "m:cfg.debug.true".
	 */
	private static void writeBooleanOptions(JsonGenerator gen, ConfigValue val) throws IOException {
		gen.writeArrayFieldStart("options");
		gen.writeStartObject();
		gen.writeStringField("val", "true");
		gen.writeStringField("label", "m:" + val.getResourcePrefix() + val.getKey() + ".true");
		gen.writeEndObject();
		gen.writeStartObject();
		gen.writeStringField("val", "false");
		gen.writeStringField("label", "m:" + val.getResourcePrefix() + val.getKey() + ".false");
		gen.writeEndObject();
		gen.writeEndArray();
	}

	/**
	 * When the enum source has no default, a leading option with an empty val and a ".empty" label
	 * lets the form show that no value is chosen.
	 */
	private static void writeEnumValues(JsonGenerator gen, ConfigValue val, EnumValue ev) throws IOException {
		String[] vals = ev.getValues();

		if (!ev.getEnumSrc().hasDefaultValue()) {
			gen.writeStartObject();
			gen.writeStringField("val", "");
			gen.writeStringField("label", "m:" + val.getResourcePrefix() + val.getKey() + ".empty");
			gen.writeEndObject();
		}

		for (String value : vals) {
			gen.writeStartObject();
			gen.writeStringField("val", value);
			gen.writeStringField("label", ev.getLocalizedValue(value));
			gen.writeEndObject();
		}
	}

	/**
	 * Parses the string into a tree and embeds it as nested JSON. The field name is written only
	 * after a successful parse, so bad input is logged and the field left out without leaving a
	 * dangling name in the generator. Writing the tree needs a codec on the generator, which those
	 * from createGenerator have.
	 */
	private static void writeOptionalJsonStringField(JsonGenerator gen, String field, String value) {
		if (ValueUtil.isNotEmpty(value)) {
			try (JsonParser jp = objectMapper.getFactory().createParser(value)) {
				JsonNode tree = objectMapper.readTree(jp);
				gen.writeFieldName(field);
				gen.writeTree(tree);
			} catch (JsonParseException e) {
				log.error("Error parsing json data (" + field + ") : '" + value + "'", e);
			} catch (JsonMappingException e) {
				log.error("Error parsing json data (" + field + ") : '" + value + "'", e);
			} catch (IOException e) {
				log.error("Error parsing json data (" + field + ") : '" + value + "'", e);
			}
		}
	}

	/**
	 * Null and empty strings are both skipped, so the field is simply absent.
	 */
	private static void writeOptionalStringField(JsonGenerator gen, String field, String value) throws JsonGenerationException, IOException {
		if (ValueUtil.isNotEmpty(value)) {
			gen.writeStringField(field, value);
		}
	}

	/**
	 * A TreeMap target makes parsed object values iterate in sorted key order.
	 */
	private static final TypeReference<TreeMap<String, Object>> valueMapTypeRef = new TypeReference<TreeMap<String, Object>>() {
	};

	/**
	 * Returns null for empty input or for any parse or mapping error, which is logged with the raw
	 * text.
	 */
	public static Map<String, Object> parseObjectValue(String value) {
		Map<String, Object> values = null;
		if (ValueUtil.isNotEmpty(value)) {
			try {
				values = objectMapper.readValue(value, valueMapTypeRef);
			} catch (JsonParseException e) {
				log.error("Error parsing object value  (" + value + ")", e);
			} catch (JsonMappingException e) {
				log.error("Error parsing object value  (" + value + ")", e);
			} catch (IOException e) {
				log.error("Error parsing object value  (" + value + ")", e);
			}
		}

		return values;
	}

	/**
	 * Typed variant; it checks only null and empty with its own test, and returns null on failure.
	 */
	public static <T> T parseObjectValue(String value, Class<T> type) {
		T obj = null;
		if (value != null && !value.isEmpty()) {
			try {
				obj = objectMapper.readValue(value, type);
			} catch (JsonParseException e) {
				log.error("Error parsing object value  (" + value + ")", e);
			} catch (JsonMappingException e) {
				log.error("Error parsing object value  (" + value + ")", e);
			} catch (IOException e) {
				log.error("Error parsing object value  (" + value + ")", e);
			}
		}

		return obj;
	}

	/**
	 * A null map or a failed serialization both give "{}".
	 */
	public static String serializeObjectValue(Map<String, Object> values) {
		String ret = "{}";
		if (values != null) {
			try {
				ret = objectMapper.writeValueAsString(values);
			} catch (JsonParseException e) {
				log.error("Error serializing object values: ", e);
			} catch (JsonMappingException e) {
				log.error("Error serializing object values: ", e);
			} catch (IOException e) {
				log.error("Error serializing object values: ", e);
			}
		}

		return ret;
	}

	/**
	 * No null check here: Jackson serializes null as "null", and only a failure returns "{}".
	 */
	public static String toString(Object value) {
		String ret = "{}";
		try {
			ret = objectMapper.writeValueAsString(value);
		} catch (JsonParseException e) {
			log.error("Error serializing object values: ", e);
		} catch (JsonMappingException e) {
			log.error("Error serializing object values: ", e);
		} catch (IOException e) {
			log.error("Error serializing object values: ", e);
		}

		return ret;
	}

	/**
	 * Generators share the MappingJsonFactory, so they carry the codec that tree writing needs.
	 */
	public static JsonGenerator createGenerator(OutputStream out) throws IOException {
		return jsonFactory.createGenerator(out);
	}

	public static JsonGenerator createGenerator(Writer out) throws IOException {
		return jsonFactory.createGenerator(out);
	}

	public static SimpleJsonObject object() {
		return new SimpleJsonObject();
	}
}
