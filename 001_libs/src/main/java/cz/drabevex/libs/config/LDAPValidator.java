package cz.drabevex.libs.config;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.ServerAddress;

import java.util.Iterator;
import java.util.List;

/**
 * Validator kontrolujici moznost pripojeni k LDAP serveru
 * 
 */
public class LDAPValidator implements ConfigValidator {

  private String serversKey;

  private String usernameKey;

  private String passwordKey;

  private String[] objectKeys;


  /**
   * No objects are checked until checkObjectExistence is called.
   */
  public LDAPValidator(String serversKey, String usernameKey, String passwordKey) {
    this.serversKey = serversKey;
    this.usernameKey = usernameKey;
    this.passwordKey = passwordKey;
    objectKeys = new String[0];
  }

  /**
   * Replaces any earlier list of keys.
   */
  public LDAPValidator checkObjectExistence(String... _objectKeys) {
    this.objectKeys = _objectKeys;
    return this;
  }

  @Override
  public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
    boolean ret = false;
    try {
      String username = values.get(usernameKey);
      String password = values.get(passwordKey);
      List<ServerAddress> servers = values.getObjects(serversKey, ServerAddress.class);
      // Per-server failures are kept apart and reported under serversKey only when no server
      // accepted the connection. Otherwise they are dropped.
      Messages connMessages = new Messages();
      LDAPConnection conn = connect(servers, username, password, connMessages);
      if (conn == null) {
        msg.add(connMessages, serversKey);
      } else {
        // The result depends only on the object checks once a connection exists.
        ret = checkObjectsExistence(conn, values, msg);
        conn.disconnect();
      }
    } catch (ConfigValueFormatException e) {
      msg.addError(e.getKey(), "Invalid value format!").t("cfg.err.valueformat");
    } catch (ConfigValueMissingException e) {
      msg.addError(e.getKey(), "Missing value!").t("cfg.err.valuemissing");
    } catch (LDAPException e) {
      // Errors are attached to the fields most likely at fault: servers for connect errors,
      // credentials for bad logins, and all three otherwise.
      if (e.getResultCode() == LDAPException.CONNECT_ERROR) {
        msg.addError(LDAP.errorMessage(e)).addKey(serversKey);
      } else if (e.getResultCode() == LDAPException.INVALID_CREDENTIALS) {
        msg.addError(LDAP.errorMessage(e)).addKey(usernameKey).addKey(passwordKey);
      } else {
        msg.addError(LDAP.errorMessage(e)).addKey(serversKey).addKey(usernameKey).addKey(passwordKey);
      }
    }
    return ret;
  }

  /**
   * Tries servers in list order and keeps the first successful connection. Returns null if all
   * fail or the list is empty. connMessages may be null.
   */
  public static LDAPConnection connect(List<ServerAddress> servers, String username, String password, Messages connMessages) {
    LDAPConnection conn = null;

    for (Iterator<ServerAddress> iterator = servers.iterator(); iterator.hasNext();) {
      ServerAddress server = iterator.next();
      try {
        conn = LDAP.connect(server.getHost(), server.getPort(), server.isSsl(), username, password);
        break;
      } catch (LDAPException e) {
        if (connMessages != null) {
          connMessages.addError(server.toString() + " - " + LDAP.errorMessage(e));
        }
      }
    }

    return conn;
  }

  public boolean checkObjectsExistence(LDAPConnection conn, ConfigValues values, Messages msg) {
    boolean result = true;
    for (String key : objectKeys) {
      String objectFDN = "";
      try {
        objectFDN = values.get(key);
        // "root" and "[root]" both stand for the empty DN.
        if ("root".equals(objectFDN) || "[root]".equals(objectFDN)) {
          objectFDN = "";
        }
        conn.read(objectFDN);
      } catch (LDAPException ex) {
        // The empty DN is reported without the "DN:" prefix.
        if (objectFDN.isEmpty()) {
          msg.addError(LDAP.errorMessage(ex)).addKey(key);
        } else {
          msg.addError("DN:" + objectFDN + " [" + LDAP.errorMessage(ex) + "]").addKey(key);
        }
        result = false;
      } catch (ConfigValueFormatException e) {
        msg.addError(e.getMessage()).addKey(key).t("cfg.err.valueformat");
        result = false;
      } catch (ConfigValueMissingException e) {
        msg.addError(e.getMessage()).addKey(key).t("cfg.err.valuemissing");
        result = false;
      }
    }
    return result;
  }

}
