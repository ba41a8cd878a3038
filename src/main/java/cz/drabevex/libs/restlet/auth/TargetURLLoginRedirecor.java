package cz.drabevex.libs.restlet.auth;

import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.libs.util.ValueUtil;

import java.util.Objects;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.Reference;

/**
 * When login of the user is done sucessfully, redirect the user to the particular URL.
 */
public class TargetURLLoginRedirecor implements LoginRedirector
{
  String redirectQueryName;
  /**
   * By default no target URL is excluded.
   */
  URLMatcher urlMatcherExceptions = URLMatcher.MATCH_NONE;

  /**
   * Redirects to the URL specified by the query parameter "targetURL".
   */
  public TargetURLLoginRedirecor()
  {
    super();
    redirectQueryName = "targetURL";
  }

  /**
   * Redirect to the particular URL.
   *
   * @param redirectQueryName name of the query parameter containing the redirect URL
   */
  public TargetURLLoginRedirecor(String redirectQueryName)
  {
    super();
    this.redirectQueryName = redirectQueryName;
  }

  public TargetURLLoginRedirecor except(URLMatcher urlMatcher)
  {
    Objects.requireNonNull(urlMatcher);
    this.urlMatcherExceptions = urlMatcher;
    return this;
  }

  @Override
  public void redirectAfterLogin(final Request request, Response response)
  {
    // A missing parameter leaves the response untouched, so a LoginRedirectorList can fall back to
    // its default.
    final Form form = request.getResourceRef().getQueryAsForm();
    final String targetUriParam = form.getFirstValue(getRedirectQueryName());
    // target URLs matching the exceptions are not redirected to
    if (targetUriParam != null && !urlMatcherExceptions.match(targetUriParam))
    {
      // go to the originally requested page
      final StringBuilder buffer = new StringBuilder(50);
      final String rootPath = RequestUtils.getRootPath(request);
      buffer.append(rootPath);
      // Example: rootPath "/app" and targetURL "orders" give "/app/orders". With hash "top" the
      // result is "/app/orders#top".
      final String targetUri = Reference.decode(targetUriParam);
      // Only a path inside the application is followed: a scheme ("http:") or a leading "//"
      // (browsers drop tabs and line breaks and read "\" as "/") leaves the response untouched.
      final String local = targetUri.replaceAll("[\\x00-\\x20]", "").replace('\\', '/');
      if (local.startsWith("//") || local.matches("[A-Za-z][A-Za-z0-9+.-]*:.*"))
          return;
      if (ValueUtil.isNotBlank(rootPath) && !targetUriParam.startsWith("/"))
          buffer.append('/');
      buffer.append(targetUri);
      // The fragment comes as its own "hash" parameter, because browsers do not send the fragment
      // part of a URL to the server.
      final String hash = form.getFirstValue("hash");
      if (ValueUtil.isNotBlank(hash))
          buffer.append('#').append(hash);

      response.redirectSeeOther(buffer.toString());
    }
  }

  protected String getRedirectQueryName()
  {
    return redirectQueryName;
  }
}
