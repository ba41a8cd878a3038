package cz.drabevex.libs.restlet.auth;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

/**
 * Checked before a user is bound. A lambda that returns true admits every user that is found.
 */
@FunctionalInterface
public interface LDAPGroupVerifier
{
  /**
   * @param conn connection to the LDAP server
   * @param userfdn user's full dn
   * @return true iff the user is member of one of the allowed groups
   */
  boolean isMemberOfGroup(LDAPConnection conn, String userfdn) throws LDAPException;
}
