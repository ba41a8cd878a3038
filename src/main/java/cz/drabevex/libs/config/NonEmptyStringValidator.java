/*
 * Fails when the key's value is missing or an empty string, and adds the configured message under
 * that key.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

/**
 * Validator kontrolujici ze zadana hodnota neni prazdny retezec
 * 
 */
public class NonEmptyStringValidator implements ConfigValidator {

  private String key;
  private String message;

  public NonEmptyStringValidator(String key, String message) {
    this.key = key;
    this.message = message;
  }

  @Override
  public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
    boolean ret = false;
    try {
      String val = values.get(key);
      // Only a length of zero is rejected. A string of spaces counts as non-empty.
      if (val.isEmpty()) {
        msg.addError(key, this.message);
      } else {
        ret = true;
      }
    } catch (ConfigValueFormatException e) {
      // A format error uses fixed text instead of the configured message.
      msg.addError(key, "Invalid value format!").t("cfg.err.valueformat");
    } catch (ConfigValueMissingException e) {
      msg.addError(key, this.message).t("cfg.err.valuemissing");
    }

    return ret;
  }

}
