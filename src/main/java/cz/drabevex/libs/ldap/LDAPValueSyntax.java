package cz.drabevex.libs.ldap;

/**
 * Turns raw attribute bytes into display text for one syntax.
 */
public interface LDAPValueSyntax {
   /**
    * Convert LDAP value to string
    * @param value raw attribute value
    * @return the value as text
    */
   String toString(byte[] value);

   /**
    * Whether this syntax is binary or not.
    * @return if true the syntax is binary otherwise it is not
    */
   boolean isBinary();
}
