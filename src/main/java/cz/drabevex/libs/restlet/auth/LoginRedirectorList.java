package cz.drabevex.libs.restlet.auth;

import cz.drabevex.libs.restlet.RequestUtils;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Request;
import org.restlet.Response;

/**
 * List of login redirectors. This redirector passes request thru these items until one of them
 * sets the response location reference - consider it as a final decision. If none of these redirectors
 * decides, the request is redirected to the default path (home page by default - change it via
 * {@link #setDefaultPath(String)}).
 */
public class LoginRedirectorList implements LoginRedirector
{
  private List<LoginRedirector> redirectors;
  private String defaultPath;

  public LoginRedirectorList()
  {
    this.defaultPath = "/";
    redirectors = new ArrayList<LoginRedirector>();
  }

  public LoginRedirectorList setDefaultPath(String defaultPath)
  {
    this.defaultPath = defaultPath;
    return this;
  }

  public LoginRedirectorList add(LoginRedirector loginRedirector)
  {
    redirectors.add(loginRedirector);
    return this;
  }

  @Override
  public void redirectAfterLogin(Request request, Response response)
  {
    // Stops at the first redirector that sets a location, so the order of add decides priority.
    for (LoginRedirector redirector : redirectors)
    {
      redirector.redirectAfterLogin(request, response);
      if (response.getLocationRef() != null)
        break;
    }
    // Also taken when the list is empty. defaultPath is appended directly to the root path; with
    // the default "/" this leads to the root.
    if (response.getLocationRef() == null)
    {
      response.redirectSeeOther(RequestUtils.getRootPath(request) + defaultPath);
    }
  }
}
