/*
 * Access-control filter that walks its ACLRule list in order and lets the first rule whose
 * isProtected accepts the path decide. TRUE passes the request on and FALSE redirects to the
 * unauthorized page. Paths that no rule claims pass through.
 */
package cz.drabevex.libs.restlet.auth;

import cz.drabevex.libs.restlet.RequestUtils;

import java.util.List;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.routing.Filter;

public class ACLFilter extends Filter { 
	
	private final List<ACLRule> rules;
	private final String unauthorizedUrl;
	
	public ACLFilter(Context context, String unauthorizedUrl, List<ACLRule> rules) {
		super(context);
		this.unauthorizedUrl = unauthorizedUrl;
		this.rules = rules;
	}
	
	@Override
	protected int beforeHandle(Request request, Response response) { 
		String remainingPart = request.getResourceRef().getRemainingPart(false, false);
		for(ACLRule rule : rules) {
			if(rule.isProtected(remainingPart, request)) {
				ACLRule.Result result = rule.hasAccess(remainingPart, request, response);
				switch(result) {
				case REDIRECTED_BY_RULE: 
					return Filter.STOP;
				case FALSE: 
					redirectToUnauthorized(remainingPart, request, response);
					return Filter.STOP;
				case TRUE: 
					return Filter.CONTINUE;
				}
			} else {
				continue;
			}
		}
		
		return Filter.CONTINUE;
	}
	
	protected void redirectToUnauthorized(String path, Request request, Response response) {
		// Example: root path "/app/", unauthorizedUrl "static/denied.page" and path "admin/x.page"
		// give "/app/static/denied.page?targetURL=admin/x.page".
		response.redirectSeeOther(RequestUtils.getRootPath(request) + unauthorizedUrl + "?targetURL=" + path);
	}
}
