/*
 * Sends a freshly logged-in user to the URL of the first rule whose enum constant names one of the
 * user's groups. The group names come from the request attribute filled during the LDAP group
 * check, or from the current session's roles when that attribute is absent. Rules are tried in the
 * order addRule was called. When none matches, the response is left untouched, so a caller such as
 * a redirector list can fall back to its default.
 */
package cz.drabevex.libs.restlet.auth;

import cz.drabevex.libs.restlet.RequestUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.restlet.Request;
import org.restlet.Response;

public class GroupMemberLoginRedirector<E extends Enum<E>> implements LoginRedirector
{
  public static class RedirectRule<E extends Enum<E>>
  {
    public final E groupEnum;
    public final String url;

    public RedirectRule(E groupEnum, String url)
    {
      this.groupEnum = groupEnum;
      this.url = url;
    }
  }

  private final List<RedirectRule<E>> rules;

  public GroupMemberLoginRedirector()
  {
    super();
    rules = new ArrayList<RedirectRule<E>>();
  }

  public GroupMemberLoginRedirector<E> addRule(RedirectRule<E> rule)
  {
    rules.add(rule);
    return this;
  }

  @Override
  public void redirectAfterLogin(final Request request, Response response)
  {
    Collection<String> groups = (Collection<String>) request.getAttributes().get(LDAPGroupVerifierImpl.REQ_GROUP_ATTRIBUTE);
    if (groups == null)
    {
      groups = Session.getCurrent().getRoles();
    }
    for (RedirectRule<E> rule : rules)
    {
      String ruleGroup = rule.groupEnum.name();
      if (groups.contains(ruleGroup))
      {
        // The rule URL is appended to the request's root path; break keeps later rules from
        // overriding the first match.
        response.redirectSeeOther(RequestUtils.getRootPath(request) + rule.url);
        break;
      }
    }
  }
}
