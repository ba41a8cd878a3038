package cz.drabevex.libs.restlet.auth;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;

import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPConnectionProvider;
import cz.drabevex.libs.restlet.SessionSecurity;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.security.SecretVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Password verifier for a user managed via LDAP.
 */
public class LDAPVerifier extends SecretVerifier
{
  private static final Logger log = LoggerFactory.getLogger(LDAPVerifier.class);
  /**
   * Default group check that admits every user found.
   */
  private static final LDAPGroupVerifier NULL_GROUP_VERIFIER = (conn, userfdn) -> true;

  private String searchBase = "";
  private String uidAttribute = "cn";
  private LDAPConnectionProvider ldapConnectionProvider;
  private LDAPGroupVerifier ldapGroupVerifier = NULL_GROUP_VERIFIER;
  private SessionSecurity sessionSecurity;

  public LDAPVerifier(SessionSecurity sessionSecurity, LDAPConnectionProvider ldapConnectionProvider)
  {
    this.sessionSecurity = sessionSecurity;
    this.ldapConnectionProvider = ldapConnectionProvider;
  }

  /**
   * With this constructor the connection provider and session security stay null until something
   * else provides them.
   */
  public LDAPVerifier()
  {
  }

  @Override
  public int verify(String identifier, char[] secret)
  {
    final Request request = Request.getCurrent();
    if (request.getAttributes().containsKey(CookieAuthenticator.TRUSTED_COOKIE_PARSED))
    {
      // Support trusted cookies: already parsed cookie is accepted as valid.
      return SecretVerifier.RESULT_VALID;
    }
    // An empty password is refused before connecting, because under LDAP rules a bind with a name
    // and an empty password is an unauthenticated bind.
    if (secret.length == 0)
      return SecretVerifier.RESULT_INVALID;
    LDAPConnection conn = null;
    // Stays invalid unless a DN is verified and the UID cookie is written. A VerifierException
    // gives unknown; an LDAPException is logged and gives invalid.
    int result = SecretVerifier.RESULT_INVALID;
    try
    {
      conn = ldapConnectionProvider.connect();

      String userDN = null;
      try
      {
        // Identifiers that look like a DN are bound directly. Any other identifier is first looked
        // up by uidAttribute.
        if (!isFullDN(identifier))
          userDN = verifyUser(conn, identifier, new String(secret));
        else
          userDN = verifyUserFDN(conn, identifier, new String(secret));

        if (userDN != null)
        {
          try
          {
            Session.initUID(sessionSecurity, userDN);
            result = SecretVerifier.RESULT_VALID;
          }
          catch (GeneralSecurityException e)
          {
            log.error("UID cookie generation failed for " + userDN, e);
          }
        }
      }
      catch (VerifierException e)
      {
        result = SecretVerifier.RESULT_UNKNOWN;
      }
    }
    catch (LDAPException ldapEx)
    {
      log.error("LDAP query failed:" + LDAP.errorMessage(ldapEx), ldapEx);
    }
    finally
    {
      // disconnect is called even when connect failed and conn is null. The connection is then
      // also closed directly.
      ldapConnectionProvider.disconnect(conn);
      if (conn != null)
      {
        try
        {
          conn.disconnect();
        }
        catch (LDAPException e)
        {
          log.error("LDAP disconnect failed:" + LDAP.errorMessage(e), e);
        }
      }
    }
    // The group check may have written the roles cookie and the group request attribute; a failed
    // login must keep neither.
    if (result != SecretVerifier.RESULT_VALID)
    {
      Response.getCurrent().getCookieSettings().removeAll(Session.ROLES_COOKIE);
      request.getAttributes().remove(LDAPGroupVerifierImpl.REQ_GROUP_ATTRIBUTE);
    }
    return result;
  }

  private boolean isFullDN(String identifier)
  {
    // Example: "cn=jan,ou=people" matches. "jan" and "cn=jan" do not, because a comma must follow
    // the '='.
    return identifier.matches(".*=.*,.*");
  }

  /**
   * Verifies user and password and return user DN if identifier is a {@link #setUidAttribute(String)}. If more users found
   * the filter {@link #ldapGroupVerifier} is used to decide.
   *
   * @param conn     LDAP connection
   * @param uid      user identifier
   * @param password user pwd
   * @return user DN for success, null otherwise
   * @throws LDAPException
   */
  public String verifyUser(LDAPConnection conn, String uid, String password) throws LDAPException
  {
    String userFDN = null;
    int searchScope = LDAPConnection.SCOPE_SUB;
    // The uid is escaped so that characters such as '*' or ')' cannot alter the filter.
    // uidAttribute is inserted as it stands.
    String searchFilter = "(&(objectClass=person)(" + uidAttribute + "=" + escapeFilterValue(uid) + "))";
    log.debug("find user matching: " + searchFilter + " in " + searchBase);
    LDAPSearchResults results = conn.search(searchBase, searchScope, searchFilter, null, false);
    // When no entry is found, null is returned.
    if (results.hasMore())
    {
      // resCount counts the entries that pass the group check.
      int resCount = 0;
      LDAPEntry user = results.next();
      userFDN = user.getDN();
      log.debug("found user: " + userFDN);
      if (ldapGroupVerifier.isMemberOfGroup(conn, userFDN))
      {
        resCount++;
      }
      // When several entries share the uid, login succeeds only if exactly one of them passes the
      // group check. Zero or several passing entries reject the login.
      if (results.hasMore())
      {
        // more than one user at searchBase with the same uidAttribute found
        final List<String> res = new ArrayList<>(resCount);
        while (results.hasMore())
        {
          final String dn = results.next().getDN();
          if (ldapGroupVerifier.isMemberOfGroup(conn, dn))
          {
            userFDN = dn;
            resCount++;
          }
          res.add(dn);
        }
        if (resCount == 1)
        {
          // userFDN now holds the one entry that passed the group check.
          userFDN = verifyUserFDN(conn, userFDN, password);
        }
        else
        {
          final String found = userFDN + "," + res;
          log.error("duplicate " + uidAttribute + " attribute value found: " + found);
          userFDN = null;
        }
      }
      else
      {
        userFDN = verifyUserFDN(conn, userFDN, password);
      }
    }
    return userFDN;
  }

  /**
   * Escapes characters with special meaning in an LDAP search filter value.
   */
  private static String escapeFilterValue(String value)
  {
    // Each special character becomes a backslash and two hex digits. For example, "a*b" becomes
    // "a\2ab".
    if (value == null)
      return null;
    final StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray())
    {
      switch (c)
      {
        case '\\': sb.append("\\5c"); break;
        case '*': sb.append("\\2a"); break;
        case '(': sb.append("\\28"); break;
        case ')': sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private String verifyUserFDN(LDAPConnection conn, String userFDN, String password) throws LDAPException
  {
    // bind only users from a supported group
    if (ldapGroupVerifier.isMemberOfGroup(conn, userFDN))
    {
      LDAP.bind(conn, userFDN, password);
    }
    else
    {
      log.error(userFDN + " is not member of any supported group");
      userFDN = null;
    }
    return userFDN;
  }

  /**
   * @param searchBase the searchBase to set
   */
  public void setSearchBase(String searchBase)
  {
    this.searchBase = searchBase;
  }

  /**
   * @param uidAttribute the uidAttribute to set
   */
  public void setUidAttribute(String uidAttribute)
  {
    this.uidAttribute = uidAttribute;
  }

  /**
   * @param ldapGroupVerifier the ldapGroupVerifier to set
   */
  public void setLdapGroupVerifier(LDAPGroupVerifier ldapGroupVerifier)
  {
    this.ldapGroupVerifier = ldapGroupVerifier;
  }
}
