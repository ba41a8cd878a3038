/*
 * Maps LDAP attribute names to value syntaxes that decide how raw attribute bytes are shown as
 * text. getSyntax asks getSchema for the attribute definition. That definition comes from a
 * per-name map, or else from a server schema that is fetched once through the first connection
 * passed in and then kept. The syntax OID is checked against a fixed set filled in the
 * constructor; when the definition has no syntax string, the attribute's own OID is checked
 * instead. userCertificate gets the certificate syntax, set members get the UTF-8 string syntax,
 * and everything else, including lookup failures, gets Base64 binary.
 */
package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPAttributeSchema;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSchema;

import cz.drabevex.libs.ldap.syntax.BinaryValueSyntax;
import cz.drabevex.libs.ldap.syntax.StringValueSyntax;
import cz.drabevex.libs.ldap.syntax.X509CertificateSyntax;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class LDAPSchemaCacheImpl implements LDAPSchemaCache {
    
    /**
     * Java runs field initializers before the constructor body, so humanReadableOIDs is already a
     * TreeSet here even though it is declared further down. An OID added twice is kept once.
     */
    public LDAPSchemaCacheImpl() {
        // attribute and syntax OIDs whose values are shown as plain text
        humanReadableOIDs.add("2.5.4.3");
        humanReadableOIDs.add("2.5.4.4");
        humanReadableOIDs.add("1.2.840.113556.1.4.905");
        humanReadableOIDs.add("1.2.840.113556.1.4.1362");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.26");

        humanReadableOIDs.add("2.5.5.1");
        humanReadableOIDs.add("2.5.5.3");
        humanReadableOIDs.add("2.5.5.4");
        humanReadableOIDs.add("2.5.5.5");
        humanReadableOIDs.add("2.5.5.7");
        humanReadableOIDs.add("2.5.5.12");
        humanReadableOIDs.add("2.5.5.13");
        humanReadableOIDs.add("2.5.5.14");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.2");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.3");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.6");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.7");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.11");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.12");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.13");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.14");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.15");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.16");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.17");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.18");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.19");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.20");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.21");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.22");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.24");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.25");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.26");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.27");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.54");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.56");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.57");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.29");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.30");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.31");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.32");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.33");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.55");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.34");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.35");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.36");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.37");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.38");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.39");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.41");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.42");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.43");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.44");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.58");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.45");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.46");

        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.47");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.48");

        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.50");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.51");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.52");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.53");

        humanReadableOIDs.add("2.16.840.1.113719.1.1.5.1.6");
        humanReadableOIDs.add("2.16.840.1.113719.1.1.5.1.17");

    }
    
    /**
     * The three shared syntax objects hold no instance state, so every cache instance hands out
     * the same objects.
     */
    public static final LDAPValueSyntax DEFAULT_SYNTAX = new BinaryValueSyntax();
    public static final LDAPValueSyntax STRING_SYNTAX = new StringValueSyntax();
    public static final LDAPValueSyntax CERT_SYNTAX = new X509CertificateSyntax();
    /**
     * Null until the first name missing from schemaByName. It is then fetched through that call's
     * connection and reused for every later call, whatever connection is passed, so this instance
     * never sees later schema changes on the server.
     */
    private LDAPSchema schema = null;
    /**
     * Keyed by the exact attribute name in String ordering, so "cn" and "CN" are cached
     * separately. Names unknown to the schema map to null, so a repeated call for them looks in
     * the cached schema again but does not go back to the server.
     */
    private final Map<String, LDAPAttributeSchema> schemaByName = new TreeMap<>();
    private Set<String> humanReadableOIDs = new TreeSet<>();

    @Override
    public LDAPAttributeSchema getSchema(LDAPConnection conn, String attributeName) throws LDAPException {
        LDAPAttributeSchema attrSchema = schemaByName.get(attributeName);
        if (attrSchema == null) {
            // the schema is fetched lazily on first use
            if (schema == null) {
                schema = conn.fetchSchema(conn.getSchemaDN());
            }
            attrSchema = schema.getAttributeSchema(attributeName);
            schemaByName.put(attributeName, attrSchema);
        }
        return attrSchema;
    }
    

    /**
     * Picks the rendering in a fixed order: the name userCertificate first, then membership of the
     * OID in humanReadableOIDs, then the binary default. For a syntax string "X{64}",
     * LDAPSyntaxString yields "X", and "X" is what is looked up in the set. A failed schema fetch
     * is caught here and also ends in the binary default.
     */
    @Override
    public LDAPValueSyntax getSyntax(LDAPConnection conn, String attributeName) {
        try {
            LDAPAttributeSchema attrSchema = getSchema(conn, attributeName);
            if (attrSchema != null) {
                String syntax = attrSchema.getSyntaxString();
                String oid;
                if (syntax != null) {
                    oid = new LDAPSyntaxString(attrSchema.getSyntaxString()).getType();
                } else {
                    // Without a syntax string the attribute's own OID becomes the lookup key,
                    // which is why the set holds attribute OIDs alongside syntax OIDs.
                    oid = attrSchema.getID();
                }
                // Reached only when the schema knows the attribute, and matched case-sensitively.
                // A schema without userCertificate, or a name such as "usercertificate", falls
                // through to the OID check.
                if ("userCertificate".equals(attributeName)) {
                    return CERT_SYNTAX;
                }
                if (humanReadableOIDs.contains(oid)) {
                    return STRING_SYNTAX;
                }
            }
        } catch (LDAPException e) {
        }
        return DEFAULT_SYNTAX;
    }
}
