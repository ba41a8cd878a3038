package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

/**
 * Provides functions for creating and closing LDAP connections.
 */
public interface LDAPConnectionProvider {
    LDAPConnection connect() throws LDAPException;
    /**
     * Counterpart of connect; each connection obtained should be handed back here.
     */
    void disconnect(LDAPConnection conn);
}
