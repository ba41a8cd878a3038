/*
 * Defines how a single typed config value is read from properties under a key prefix, set,
 * cleared, shown and copied. It also has variants of get and set that take an encryption password
 * as a char array.
 */
package cz.drabevex.libs.config;

import java.security.GeneralSecurityException;
import java.util.Properties;

public interface ValueType
{
   public String parseValue(ConfigSection cs, Properties props, String prefix, boolean required) throws ConfigValueMissingException,
        ConfigValueFormatException;

   public void read(ConfigSection cs, Properties props, String prefix, boolean required) throws ConfigValueFormatException,
        ConfigValueMissingException;

   public String getValue();

   public String getDefaultValue();

   public void clear();

   public void set(String value) throws ConfigValueException, ConfigValueFormatException;

   public String getValue(char[] encryptionPassword) throws GeneralSecurityException;

   public void set(String value, char[] encryptionPassword) throws GeneralSecurityException, ConfigValueFormatException, ConfigValueMissingException;

   public String getLocalizedValue();

   /**
    * Produces a copy of this value that uses the key given as newKey.
    */
   public ValueType copy(String newKey);
}
