/*
 * A string-stored configuration value that holds comma-separated entries described by a nested
 * ConfigSection schema. It can also hold a Java class used to display each entry.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.config.json.JsonUtils;

import java.util.List;

public class ObjectValue extends AbstractStringValue {

  private ConfigSection subSchema;

  /**
   * Trida objektu v polozce
   */
  private Class<?> objectClass;

  public ObjectValue(String key, ConfigSection subSchema) {
    this(key, subSchema, null);
  }

  public ObjectValue(String key, ConfigSection subSchema, Class<?> objectClass) {
    super(key);
    this.subSchema = subSchema;
    this.objectClass = objectClass;
  }

  public ObjectValue(String key, ObjectValue src) {
    super(key, src);
    // Takes subSchema.copy under the source schema's own key instead of the source's reference.
    // The class reference is shared.
    this.subSchema = src.subSchema.copy(src.subSchema.getKey());
    this.objectClass = src.objectClass;
  }

  @Override
  public String getLocalizedValue() {
    // Splits the stored value at commas with Multivalue.parse, which respects quotes. When
    // objectClass is set, each entry goes through JsonUtils and its toString is used; a null
    // result keeps the raw entry. The entries are joined with ", ". For example, a,"b,c" becomes
    // "a, b,c".
    StringBuilder str = new StringBuilder(100);
    List<String> vals = Multivalue.parse(this.getValue(), ',');
    String fval;
    String sep = "";
    for (String val : vals) {
      fval = null;
      if (objectClass != null) {
        Object obj = JsonUtils.parseObjectValue(val, objectClass);
        if (obj != null) {
          fval = obj.toString();
        }
      }
      if (fval == null) {
        fval = val;
      }
      str.append(sep);
      str.append(fval);
      sep = ", ";
    }
    return str.toString();
  }

  @Override
  public ValueType copy(String newKey) {
    return new ObjectValue(newKey, this);
  }

  public ConfigSection getSubSchema() {
    return subSchema;
  }

}
