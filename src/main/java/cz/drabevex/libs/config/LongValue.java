/*
 * A configuration value holding a long, parsed from and formatted to its string form. The default
 * is 0 when none is given.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.util.ValueUtil;

public class LongValue extends AbstractValueType<Long> {

  public LongValue(String key) {
    this(key, 0);
  }

  public LongValue(String key, long defaultValue) {
    super(key, defaultValue);
  }

  public LongValue(String key, LongValue src) {
    super(key, src);
  }

  /**
   * Falls back from the value to the default and then to 0, so unboxing never meets null.
   */
  public long longValue() {
    return value != null ? value : (defaultValue != null ? defaultValue : 0);
  }

  @Override
  public ValueType copy(String newKey) {
    return new LongValue(newKey, this);
  }


  @Override
  protected boolean isEmpty(String val) {
    return ValueUtil.isBlank(val);
  }

  @Override
  protected String formatValue(Long val) {
    return val != null ? Long.toString(val) : "";
  }

  @Override
  protected Long parseValue(String val) throws ConfigValueFormatException {
    // A blank string parses to 0, not to the configured default.
    if (isEmpty(val)) {
      return 0L;
    }
    try {
      // Surrounding whitespace is trimmed, so " 42 " gives 42. Text like "4x" raises a format
      // error naming the key.
      return Long.valueOf(val.trim());
    } catch (NumberFormatException e) {
      throw new ConfigValueFormatException(key, "Configuration value '" + key + "' has invalid format: '" + val + "'!");
    }
  }
}
