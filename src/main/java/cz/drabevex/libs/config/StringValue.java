/*
 * Reads a string config entry and returns it as plain text, decrypting it with PBE and the
 * config's fixed key when the stored text starts with the secret-value prefix. The base class does
 * the lookup and the missing-value check first.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.crypto.PBE;

import java.security.GeneralSecurityException;
import java.util.Properties;

public class StringValue extends AbstractStringValue
{
   public StringValue(String key)
   {
      super(key);
   }

   public StringValue(String key, String defaultValue)
   {
      super(key, defaultValue);
   }

   public StringValue(String key, StringValue src)
   {
      super(key, src);
   }

   @Override
   public String parseValue(ConfigSection cs, Properties config, String prefix, boolean required) throws ConfigValueMissingException
   {
      String ret = super.parseValue(cs, config, prefix, required);

      if (ret != null)
      {
         // A value that starts with the two-character marker is stored encrypted. The marker is
         // removed before decrypting.
         boolean isEncrypted = ret.startsWith(Config.SECRET_VALUE_PREFIX);

         if (isEncrypted)
         {
            try
            {
               // On a GeneralSecurityException this assignment is skipped, so the caller gets the
               // stored text with its prefix still on it.
               ret = PBE.decrypt(ret.substring(Config.SECRET_VALUE_PREFIX.length()), Config.FIXED_KEY);
            }
            catch (GeneralSecurityException e)
            {
              // ignore
            }
         }
      }

      return ret;
   }

   @Override
   public ValueType copy(String newKey)
   {
      // Builds the copy through the constructor that takes this entry as its source.
      return new StringValue(newKey, this);
   }
}
