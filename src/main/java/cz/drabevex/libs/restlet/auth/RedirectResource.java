package cz.drabevex.libs.restlet.auth;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.routing.Router;

/**
 * Restlet encapsulating {@link LoginRedirector}; every handled request is passed to the redirector.
 */
public class RedirectResource extends Router
{
  private LoginRedirector loginRedirector;

  public RedirectResource(LoginRedirector loginRedirector)
  {
    this.loginRedirector = loginRedirector;
  }

  @Override
  public void handle(Request request, Response response)
  {
    // Routing is bypassed. Every request goes to the redirector whatever its path, and attached
    // routes are never used.
    loginRedirector.redirectAfterLogin(request, response);
  }
}
