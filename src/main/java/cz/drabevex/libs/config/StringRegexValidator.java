/*
 * Checks that one config value matches a regular expression, optionally after unescaping it with a
 * chosen escape character. A value that does not match gets the caller-supplied error message
 * under its key. Format and missing-value errors get fixed messages with translation keys.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.util.Escape;

public class StringRegexValidator implements ConfigValidator
{
   private String key;
   private String regex;
   private String errMsg;

   private boolean unescape = false;
   private char    escapeChar = '\\';

   public StringRegexValidator(String key, String regex, String errMsg)
   {
      this.key = key;
      this.regex = regex;
      this.errMsg = errMsg;
   }

   @Override
   public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg)
   {
      boolean ret = false;
      try
      {
         String val = values.get(key);

         if (unescape) val = Escape.unescape(val, escapeChar);

         // String.matches has to match the whole string, so the regex "[0-9]+" rejects "12a". The
         // custom error message is added without a translation key.
         if (!val.matches(regex))
            msg.addError(key, errMsg);
         else
            ret = true;
      }
      catch (ConfigValueFormatException e)
      {
         msg.addError(key, "Invalid value format!").t("cfg.err.valueformat");
      }
      catch (ConfigValueMissingException e)
      {
         msg.addError(key, "Missing value!").t("cfg.err.valuemissing");
      }

      return ret;
   }

   /**
    * Enables unescaping before the match and returns this for chaining.
    */
   public StringRegexValidator unescape(char escapeChar)
   {
      this.unescape = true;
      this.escapeChar = escapeChar;
      return this;
   }
}
