package cz.drabevex.libs.restlet.auth;

import org.restlet.Request;
import org.restlet.Response;

/**
 * An implementation signals its decision by setting the response location. Leaving it unset lets a
 * LoginRedirectorList try the next redirector.
 */
@FunctionalInterface
public interface LoginRedirector
{
  /**
   * Determines and sets redirect URL for the user after login is successfully proceed.
   * 
   * @param request request from protected restlet that was originally requested
   * @param response response which will be sent back to user
   */
  public void redirectAfterLogin(Request request, Response response);
}
