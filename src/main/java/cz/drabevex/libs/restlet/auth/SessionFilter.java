/*
 * Before each request is passed on, this filter builds a Session from the request's secure
 * cookies. The Session is stored both in the request attributes and in the current thread, so
 * later ACL rules and redirectors can read it through Session.getCurrent().
 */
package cz.drabevex.libs.restlet.auth;

import cz.drabevex.libs.restlet.SessionSecurity;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.routing.Filter;

/**
 * Creates and places the session object into the request.
 */
public class SessionFilter extends Filter
{
  private final SessionSecurity sessionSecurity;

  public SessionFilter(Context context, SessionSecurity sessionSecurity)
  {
    super(context);
    this.sessionSecurity = sessionSecurity;
  }

  @Override
  protected int beforeHandle(Request request, Response response)
  {
    Session.createSession(request, sessionSecurity);
    return Filter.CONTINUE;
  }
}
