/*
 * Contract for adding a user DN to a group DN, or removing it, over a connection the caller
 * supplies.
 */
package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

/**
 * Provides functions for managing LDAP groups.
 */
public interface LDAPGroupManager {
    void addUserToGroup(LDAPConnection conn, String userDN, String groupDN) throws LDAPException;
    void removeUserFromGroup(LDAPConnection conn, String userDN, String groupDN) throws LDAPException;
}
