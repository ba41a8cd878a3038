/*
 * Passes only when no file exists at basePath for the key's value with ext appended. If the file
 * exists, it adds a localized error with the file's absolute path under the key. A missing or
 * malformed value also fails.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.util.Localized;

import java.io.File;

/**
 * Validator kontrolujici neexistenci zadaneho suboru v zadane lokaci
 *  
 */
public class NewFileValidator implements ConfigValidator {

  private final String msgKey;

  private final String filenameKey;
  private final String ext;
  private final String basePath;

  public NewFileValidator(String filenameKey, String ext, String basePath, String msg) {
    this.filenameKey = filenameKey;
    this.ext = ext;
    this.basePath = basePath;
    this.msgKey = msg;
  }

  @Override
  public boolean validate(Config cfg, ConfigSection cs, ConfigValues cv, Messages msg) {
    try {
      // ext is concatenated directly, so it must include any dot. For example, value "report" with
      // ext ".txt" gives basePath/report.txt.
      File file = new File(basePath, cv.get(filenameKey) + ext);
      if (!file.exists()) {
        return true;
      } else {
        msg.addError(filenameKey, Localized.msg(msgKey, file.getAbsoluteFile()));
      }
    } catch (ConfigValueException e) {
      // The error is reported under the key carried by the exception, which may differ from
      // filenameKey.
      msg.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage());
    }
    return false;
  }

}
