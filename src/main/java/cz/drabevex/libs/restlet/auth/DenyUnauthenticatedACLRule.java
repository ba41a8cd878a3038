package cz.drabevex.libs.restlet.auth;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Refuses unauthenticated requests to every path outside the exceptions; without except() every
 * path is refused to them. Authenticated requests are left to the later rules.
 */
public class DenyUnauthenticatedACLRule implements ACLRule {
	URLMatcher exceptions; 

	@Override
	public Result hasAccess(String remainingPart, Request request, Response response) {
		if(exceptions != null)
			return exceptions.match(remainingPart) ? Result.TRUE : Result.FALSE;
		else 
			return Result.FALSE;
	}

	@Override
	public boolean isProtected(String path, Request request) {
		return !request.getClientInfo().isAuthenticated() && (exceptions == null || !exceptions.match(path));  
	}
	
	/**
	 * Replaces any earlier exceptions instead of adding to them.
	 */
	public DenyUnauthenticatedACLRule except(URLMatcher ex) {
		exceptions = ex;
		return this;
	}
	
}
