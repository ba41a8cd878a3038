package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LDAP connection helpers.
 */
public final class LDAPUtils {
    private static final Logger log = LoggerFactory.getLogger(LDAPUtils.class);

    /**
     * Disconnects the connection; accepts null, and a failure is only logged.
     */
    public static void disconnect(LDAPConnection conn) {
        try {
            if (conn != null) {
                conn.disconnect();
            }
        } catch (LDAPException e) {
            log.error("unable to disconnect from LDAP server: " + (LDAP.errorMessage(e)), e);
        }
    }

    private LDAPUtils() {
        throw new AssertionError(); // class shall not be instantiated
    }
}
