/*
 * Refuses every path its matcher selects; ACLFilter turns the FALSE result into a redirect to its
 * unauthorized page.
 */
package cz.drabevex.libs.restlet.auth;

import org.restlet.Request;
import org.restlet.Response;

public class DenyURLACLRule implements ACLRule {
	private final URLMatcher urlMatcher;

	public  DenyURLACLRule(URLMatcher urlMatcher) {
		this.urlMatcher = urlMatcher;
	}

	@Override
	public Result hasAccess(String remainingPart, Request request, Response response) {
		return Result.FALSE;
	}

	@Override
	public boolean isProtected(String path, Request request) {
		return urlMatcher.match(path);
	}
}
