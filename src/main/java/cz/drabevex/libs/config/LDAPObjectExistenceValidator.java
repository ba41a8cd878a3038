/*
 * Checks that the value of each configured key names an existing directory entry and, optionally,
 * that the entry has one of the allowed object classes. The chained setters composeDN and
 * validClasses must be called before validate. validate opens one connection from the provider and
 * reads each key's entry by DN. It adds an error tagged with the key for every failure. It always
 * returns the connection to the provider at the end.
 */
package cz.drabevex.libs.config;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPConnectionProvider;

import java.util.Set;
import java.util.TreeSet;

public class LDAPObjectExistenceValidator implements ConfigValidator {

  private LDAPConnectionProvider ldapConnectionProvider;

  private String searchBase;
  private String uidAttr;
  private Set<String> objectClasses;

  private String[] keys;

  public LDAPObjectExistenceValidator(LDAPConnectionProvider ldapConnectionProvider, String... keys) {
    this.ldapConnectionProvider = ldapConnectionProvider;
    this.keys  = keys;
  }

  public LDAPObjectExistenceValidator composeDN(String uidAttr, String searchBase) {
    this.uidAttr = uidAttr;
    this.searchBase = searchBase;
    return this;
  }

  /**
   * Each call replaces the earlier set. Names are stored lowercased so that the lookup below is
   * case-insensitive.
   */
  public LDAPObjectExistenceValidator validClasses(String... objectClasses) {
    this.objectClasses = new TreeSet<>();
    for (String clazz : objectClasses) {
      this.objectClasses.add(clazz.toLowerCase());
    }
    return this;
  }

  @Override
  public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
    boolean result = true;

    LDAPConnection conn = null;
    try {
      conn = ldapConnectionProvider.connect();

      // Keys are checked independently. A failing key sets result to false, but the loop goes on
      // so that every bad key gets its own error.
      for (String key : keys) {
        String value = "";
        try {
          value = values.get(key);
          LDAPEntry obj = conn.read(makeDN(value));
          // The object class check runs only after validClasses has been called. Otherwise it is
          // enough that the entry exists.
          if (objectClasses != null) {
            LDAPAttribute objectClassAttr = obj.getAttribute("objectClass");
            String[] objClasses = objectClassAttr.getStringValueArray();
            boolean classFound = false;
            for (String clazz : objClasses) {
              if (objectClasses.contains(clazz.toLowerCase())) {
                classFound = true;
                break;
              }
            }
            if (!classFound) {
              result = false;
              msg.addError("m:ldap.supportedclases.notfound").addKey(key);
            }
          }
        } catch (LDAPException ex) {
          // An empty value gives only the LDAP error text. Otherwise the attempted DN is put in
          // front of it, so the user can see which name was not found.
          if (value.isEmpty()) {
            msg.addError(LDAP.errorMessage(ex)).addKey(key);
          } else {
            msg.addError("DN:" + value + " [" + LDAP.errorMessage(ex) + "]").addKey(key);
          }
          result = false;
        } catch (ConfigValueFormatException e) {
          msg.addError(e.getMessage()).addKey(key);
          result = false;
        } catch (ConfigValueMissingException e) {
          msg.addError(e.getMessage()).addKey(key);
          result = false;
        }
      }
    } catch (LDAPException ex) {
      msg.addError(LDAP.errorMessage(ex));
      return false;
    } finally {
      ldapConnectionProvider.disconnect(conn);
    }

    return result;
  }

  /**
   * If either uidAttr or searchBase was not set through composeDN, the configured value is used as
   * the full DN unchanged.
   */
  private String makeDN(String uid) {
    if (uidAttr != null && searchBase != null) {
      return LDAP.makeDN(uidAttr, searchBase, uid);
    }
    return uid;
  }

}
