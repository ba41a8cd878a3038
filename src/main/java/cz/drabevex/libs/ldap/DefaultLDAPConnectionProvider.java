package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

/**
 * Implementation of {@link LDAPConnectionProvider} that provides methods for creating and closing LDAP connections
 * with no pooling.
 */
public class DefaultLDAPConnectionProvider implements LDAPConnectionProvider {
    private final String ldapHost;
    private final int ldapPort;
    private final String ldapUserDN;
    private final String ldapUserPassword;
    private final boolean ldapSSL;


    /**
     * The SSL flag comes before the credentials here, unlike the field order; swapped string
     * arguments still compile.
     */
    public DefaultLDAPConnectionProvider(String ldapHost, int ldapPort, boolean ldapSSL, String ldapUserDN, String ldapUserPassword) {
        this.ldapHost = ldapHost;
        this.ldapPort = ldapPort;
        this.ldapSSL = ldapSSL;
        this.ldapUserDN = ldapUserDN;
        this.ldapUserPassword = ldapUserPassword;
    }

    /**
     * Connect to the LDAP server.
     *
     * @return LDAP connection
     * @throws LDAPException when there is an exception during creation of a new connection
     */
    @Override
    public LDAPConnection connect() throws LDAPException {
        // Every call opens and binds a new connection; the caller owns it and should hand it back
        // to disconnect.
        return LDAP.connect(this.ldapHost, this.ldapPort, this.ldapSSL, this.ldapUserDN, this.ldapUserPassword);
    }

    /**
     * Disconnect from the LDAP server.
     *
     * @param conn LDAP connection, that should be disconnected
     */
    @Override
    public void disconnect(LDAPConnection conn) {
        // Accepts null, and disconnect failures are only logged, so this can run from cleanup code
        // without throwing.
        LDAPUtils.disconnect(conn);

    }
}
