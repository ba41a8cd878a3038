/*
 * Pairs an LDAP group's distinguished name with the alias used as the user's role.
 */
package cz.drabevex.libs.restlet.auth;

public class LDAPGroup
{
  public final String dn;
  public final String alias;

  public LDAPGroup(String dn, String alias)
  {
    this.dn = dn;
    this.alias = alias;
  }
}
