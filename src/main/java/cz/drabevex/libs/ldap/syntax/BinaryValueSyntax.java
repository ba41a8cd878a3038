/*
 * Fallback syntax that shows raw attribute bytes as Base64 text and reports itself as binary.
 */
package cz.drabevex.libs.ldap.syntax;

import cz.drabevex.libs.ldap.LDAPValueSyntax;
import cz.drabevex.libs.util.Base64;

public class BinaryValueSyntax implements LDAPValueSyntax {
    @Override
    public String toString(byte[] value) {
        return Base64.encodeBytes(value);
    }

    @Override
    public boolean isBinary() {
        return true;
    }

}
