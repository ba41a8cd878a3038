/*
 * Checks that the values of two keys are equal. On a mismatch it adds an error tagged with both
 * keys. The message key can be replaced through errorMessage.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

/**
 * Kontrola zmeny hesla
 * 
 */
public class PasswordChangeValidator implements ConfigValidator {

  String newPasswordKey;

  String newPasswordKeyRepeat;

  String errorMsg = "m:passwords.dont.match";

  public PasswordChangeValidator(String newPasswordKey, String newPasswordKeyRepeat) {
    this.newPasswordKey = newPasswordKey;
    this.newPasswordKeyRepeat = newPasswordKeyRepeat;
  }

  @Override
  public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
    try {
      String newPwd = values.get(newPasswordKey);
      String newPwdRe = values.get(newPasswordKeyRepeat);
      // The comparison is exact and case-sensitive.
      if (!newPwd.equals(newPwdRe)) {
        msg.addError(errorMsg)
          .addKey(newPasswordKey)
          .addKey(newPasswordKeyRepeat);
        return false;
      }
    } catch (ConfigValueFormatException e) {
      return false;
    } catch (ConfigValueMissingException e) {
      return false;
    }

    return true;
  }


  public PasswordChangeValidator errorMessage(String msg) {
    this.errorMsg = msg;
    return this;
  }

}
