/*
 * Contract for one access rule: isProtected selects the paths it applies to, and hasAccess then
 * gives the verdict that ACLFilter acts on.
 */
package cz.drabevex.libs.restlet.auth;

import org.restlet.Request;
import org.restlet.Response;

public interface ACLRule {
	public enum Result {
		/**@deprecated**/
		@Deprecated
		REDIRECTED_BY_RULE,
		/**failed**/
		FALSE,
		/**ok*/
		TRUE}
	
	boolean isProtected(String path, Request request);
	public Result hasAccess(String path, Request request, Response response);
}
