/*
 * Grants access to every path its matcher selects. CookieAuthenticator also treats a path as
 * public when the first rule that applies to it is of this type.
 */
package cz.drabevex.libs.restlet.auth;

import org.restlet.Request;
import org.restlet.Response;

public class AllowURLACLRule implements ACLRule {
	URLMatcher urlMatcher;

	public AllowURLACLRule(URLMatcher urlMatcher) {
		this.urlMatcher = urlMatcher;
	}

	@Override
	public Result hasAccess(String remainingPart, Request request, Response response) {
		return Result.TRUE;
	}

	@Override
	public boolean isProtected(String path, Request request) {
		return urlMatcher.match(path);
	}
}
