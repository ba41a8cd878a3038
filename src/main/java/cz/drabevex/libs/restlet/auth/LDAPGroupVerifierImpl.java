/*
 * Decides whether an LDAP user belongs to any allowed group by asking the server to compare each
 * group's member attribute with the user's DN. Every group is checked, so the aliases of all
 * matching groups are collected. On at least one match, the aliases go into the roles cookie and
 * into the current request under REQ_GROUP_ATTRIBUTE.
 */
package cz.drabevex.libs.restlet.auth;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import cz.drabevex.libs.restlet.SessionSecurity;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.restlet.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPGroupVerifierImpl implements LDAPGroupVerifier
{
  public static final String REQ_GROUP_ATTRIBUTE = "groupMembership";

  private static final Logger log = LoggerFactory.getLogger(LDAPGroupVerifierImpl.class);
  private LDAPGroup[] allowedGroups;
  private SessionSecurity sessionSecurity;

  public LDAPGroupVerifierImpl(SessionSecurity sessionSecurity, LDAPGroup... groupsFDNs)
  {
    this.sessionSecurity = sessionSecurity;
    this.allowedGroups = groupsFDNs;
  }

  @Override
  public boolean isMemberOfGroup(LDAPConnection conn, String userfdn) throws LDAPException
  {
    boolean result = false;

    final List<String> memberOf = new ArrayList<>(allowedGroups.length);
    for (LDAPGroup group : allowedGroups)
    {
      try
      {
        if (conn.compare(group.dn, new LDAPAttribute("member", userfdn)))
        {
          memberOf.add(group.alias);
          result = true;
        }
      }
      catch (LDAPException ex)
      {
        // A group entry lacking any member attribute counts as no match; other LDAP errors reach
        // the caller.
        if (ex.getResultCode() != LDAPException.NO_SUCH_ATTRIBUTE)
          throw ex;
      }
    }
    if (result)
    {
      try
      {
        // If the roles cookie cannot be written, the user is reported as not a member.
        Session.initGroups(sessionSecurity, memberOf);
        Request.getCurrent().getAttributes().put(REQ_GROUP_ATTRIBUTE, memberOf);
      }
      catch (GeneralSecurityException e)
      {
        // secret cookie generation failed
        result = false;
      }
    }
    return result;
  }
}
