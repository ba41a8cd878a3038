/*
 * Checks a single LDAP server configuration by connecting and logging in with the section's host,
 * port, SSL, username and password values. It then reads each configured object DN. Any failure is
 * added to the messages under the keys of the values that caused it, and validate returns true
 * only when the connection and every object read succeed.
 */
package cz.drabevex.libs.config;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.ldap.LDAP;

public class SingleServerLDAPValidator implements ConfigValidator
{

   private String hostKey;
   private String usernameKey;
   private String passwordKey;
   private String portKey;
   /**
    * An empty array by default, so unless checkObjectExistence is called only the connection and
    * login are checked.
    */
   private String[] objectKeys = new String[0];
   private String sslKey;

   public SingleServerLDAPValidator(String hostKey, String portKey, String sslKey, String usernameKey, String passwordKey)
   {
      this.hostKey = hostKey;
      this.portKey = portKey;
      this.sslKey = sslKey;
      this.usernameKey = usernameKey;
      this.passwordKey = passwordKey;
   }

   /**
    * Replaces any keys set before rather than adding to them, and returns this so calls can be
    * chained.
    */
   public SingleServerLDAPValidator checkObjectExistence(String... objectKeys)
   {
      this.objectKeys = objectKeys;
      return this;
   }

   @Override
   public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg)
   {
      boolean ret = false;
      LDAPConnection conn;

      try
      {
         String username = values.get(usernameKey);
         String password = values.get(passwordKey);
         String ldapHost = values.get(hostKey);
         int ldapPort = values.getInt(portKey);
         boolean ldapSSL = values.getBoolean(sslKey);

         conn = LDAP.connect(ldapHost, ldapPort, ldapSSL, username, password);

         ret = checkObjectsExistence(conn, values, msg);

         conn.disconnect();
      }
      catch (ConfigValueFormatException e)
      {
         msg.addError(e.getKey(), "Invalid value format!").t("cfg.err.valueformat");
      }
      catch (ConfigValueMissingException e)
      {
         msg.addError(e.getKey(), "Missing value!").t("cfg.err.valuemissing");
      }
      catch (LDAPException e)
      {
         // The LDAP result code decides which fields the error is attached to. A connect error
         // marks host and port, bad credentials mark username and password, and anything else
         // marks all four.
         if (e.getResultCode() == LDAPException.CONNECT_ERROR)
         {
            msg.addError(LDAP.errorMessage(e)).addKey(hostKey).addKey(portKey);
         }
         else if (e.getResultCode() == LDAPException.INVALID_CREDENTIALS)
         {
            msg.addError(LDAP.errorMessage(e)).addKey(usernameKey).addKey(passwordKey);
         }
         else
         {
            msg.addError(LDAP.errorMessage(e)).addKey(hostKey).addKey(portKey).addKey(usernameKey).addKey(passwordKey);
         }
      }

      return ret;
   }

   /**
    * Keeps checking after a failure so that one pass reports every unreadable object, and returns
    * false if any check failed.
    */
   public boolean checkObjectsExistence(LDAPConnection conn, ConfigValues values, Messages msg)
   {
      // check specified objects existence
      boolean result = true;
      for (String key : objectKeys)
      {
         // Assigned before the try so the LDAP error handler can still read it.
         String objectFDN = "";
         try
         {
            objectFDN = values.get(key);
            // "root" and "[root]" are aliases for the empty DN, which in LDAP names the root DSE.
            if ("root".equals(objectFDN) || "[root]".equals(objectFDN))
            {
               objectFDN = "";
            }
            conn.read(objectFDN);
         }
         catch (LDAPException ex)
         {
            // For the empty DN the message leaves out the "DN:" prefix, since there is no DN to
            // show.
            if (objectFDN.isEmpty())
            {
               msg.addError(LDAP.errorMessage(ex)).addKey(key);
            }
            else
            {
               msg.addError("DN:" + objectFDN + " [" + LDAP.errorMessage(ex) + "]").addKey(key);
            }
            result = false;
         }
         catch (ConfigValueFormatException e)
         {
            msg.addError(e.getMessage()).addKey(key).t("cfg.err.valueformat");
            result = false;
         }
         catch (ConfigValueMissingException e)
         {
            msg.addError(e.getMessage()).addKey(key).t("cfg.err.valuemissing");
            result = false;
         }
      }

      return result;
   }

}
