/*
 * After login, redirects with 303 See Other to the root path plus the fixed URL, e.g. "/app/" and
 * "home.page" give "/app/home.page".
 */
package cz.drabevex.libs.restlet.auth;

import cz.drabevex.libs.restlet.RequestUtils;

import org.restlet.Request;
import org.restlet.Response;

public class FixedURLLoginRedirector implements LoginRedirector {
	public final String url; 

	public FixedURLLoginRedirector(String url) {
		this.url = url;
	}
	
	@Override
	public void redirectAfterLogin(Request request, Response response) {
		response.redirectSeeOther(RequestUtils.getRootPath(request) + url);
	}
}
