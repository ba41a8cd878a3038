/*
 * Decodes attribute bytes as UTF-8. Malformed sequences become the replacement character instead
 * of throwing, and the syntax reports itself as non-binary.
 */
package cz.drabevex.libs.ldap.syntax;

import cz.drabevex.libs.ldap.LDAPValueSyntax;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StringValueSyntax implements LDAPValueSyntax{
    private static final Charset utf8 = StandardCharsets.UTF_8;

    @Override
    public String toString(byte[] value) {
        return new String(value, utf8);
    }

    @Override
    public boolean isBinary() {
        return false;
    }
}
