/*
 * Checks that one config value's length falls within an inclusive range, and can unescape the
 * value first so escape sequences do not count toward its length. Each failure adds a keyed error
 * message with a translation key, and the method returns false.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.util.Escape;

public class StringLengthValidator implements ConfigValidator
{
   private String key;
   private int    min;
   private int    max;

   /**
    * Off by default. The unescape method turns it on and sets the escape character.
    */
   private boolean unescape = false;
   private char    escapeChar = '\\';

   public StringLengthValidator(String key, int min, int max)
   {
      this.key = key;
      this.min = min;
      this.max = max;
   }

   @Override
   public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg)
   {
      boolean ret = false;
      try
      {
         String val = values.get(key);
         // With unescaping on, the bounds apply to the unescaped text, not the stored form.
         if (unescape) val = Escape.unescape(val, escapeChar);

         // Both bounds are inclusive. With min 3 and max 5, "abc" and "abcde" pass, "ab" is too
         // short and "abcdef" is too long.
         if (val.length() < min)
            msg.addError(key, "Minimum value length: " + min + "!").t("cfg.err.stringtooshort", min);
         else if (val.length() > max)
            msg.addError(key, "Maximum value length: " + max + "!").t("cfg.err.stringtoolong", max);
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
    * Returns this, so it can be chained onto the constructor.
    */
   public StringLengthValidator unescape(char escapeChar)
   {
      this.unescape = true;
      this.escapeChar = escapeChar;
      return this;
   }
}
