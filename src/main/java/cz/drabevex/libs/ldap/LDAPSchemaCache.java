/*
 * Contract for schema lookups through a given connection: an attribute's schema definition by
 * name, and a named attribute's value syntax.
 */
package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPAttributeSchema;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

/**
 * Provides functions for querying LDAP schema.
 */
public interface LDAPSchemaCache {
    LDAPAttributeSchema getSchema(LDAPConnection conn, String name) throws LDAPException;
    LDAPValueSyntax getSyntax(LDAPConnection conn, String attributeName);
}
