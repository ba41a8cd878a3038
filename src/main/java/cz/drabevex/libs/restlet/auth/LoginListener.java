package cz.drabevex.libs.restlet.auth;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Intended for hooking events that happen after user logged in.
 *
 * @see LoginRedirector
 */
@FunctionalInterface
public interface LoginListener
{
  /**
   * Called when user logs in.
   *
   * @param request  currently beeing processed
   * @param response response which will be returned to the user
   */
  public void onLoggedIn(Request request, Response response);
}
