/*
 * Passes when the key's value is a pattern that PasswordGenerator accepts. Otherwise it adds an
 * error under the key.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.crypto.PasswordGenerator;

/**
 * Validator kontrolujici spravnost patternu generátoru pro nastaveni na schema
 * 
 */
public class PasswordGeneratorPatternValidator implements ConfigValidator {

  private String key;

  public PasswordGeneratorPatternValidator(String key) {
    this.key = key;
  }

  @Override
  public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
    try {
      String pattern = values.get(key);
      if (PasswordGenerator.validatePattern(pattern)) {
        return true;
      } else {
        msg.addError(key, "m:password.invalidpattern");
        return false;
      }
    } catch (ConfigValueFormatException e) {
      msg.addError(key, e.getLocalizedMessage());
      return false;
    } catch (ConfigValueMissingException e) {
      return true;
    }
  }

}
