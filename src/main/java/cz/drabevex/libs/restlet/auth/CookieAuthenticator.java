/*
 * Cookie-based authentication filter built on Restlet's crypto CookieAuthenticator. beforeHandle
 * lets public paths through unchecked; for a login POST it buffers the body and clears old session
 * cookies, then runs the parent's cookie and login handling and forces SKIP. afterHandle then
 * finds no redirect set, runs the login listeners and hands over to the LoginRedirector. When
 * credentials fail, challenge sends the client to the login page with its target URL, or after a
 * failed login to the login-failed page with the non-secret form fields. Logout expires the
 * Session and redirects to login.
 */
package cz.drabevex.libs.restlet.auth;

import cz.drabevex.libs.restlet.RequestUtils;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.Cookie;
import org.restlet.data.Form;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.representation.BufferingRepresentation;
import org.restlet.representation.Representation;
import org.restlet.routing.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CookieAuthenticator extends org.restlet.ext.crypto.CookieAuthenticator {

	/**
	 * Request attribute set to TRUE when the credentials cookie could be parsed.
	 */
	public static final String TRUSTED_COOKIE_PARSED = "TRUSTED_COOKIE_PARSED";

	private static final Logger log = LoggerFactory.getLogger(CookieAuthenticator.class);

	private final URLMatcher publicUrls;
	private final List<LoginListener> loginListeners = new ArrayList<>();

	private LoginRedirector loginRedirector;

	private String loginURL = "static/login.page";
	/**
	 * Already carries a query, so redirectLoginFailed appends more parameters with "&".
	 */
	private String loginFailedURL = "static/login.page?failed";

	@Deprecated
	public CookieAuthenticator(Context context, String realm,
			byte[] encryptSecretKey, List<ACLRule> aclRules) {
		// Adapts the rule list: a path is public when the first rule that applies to it is an
		// AllowURLACLRule.
		this(context, realm, encryptSecretKey, new AllowURLACLRuleURLMatcher(aclRules));
	}

	public CookieAuthenticator(Context context, String realm,
			byte[] encryptSecretKey, URLMatcher publicUrls) {
		super(context, realm, encryptSecretKey);
		// Same parameter name that RequestUtils and ACLFilter use for the return address.
		setRedirectQueryName("targetURL");
		this.publicUrls = publicUrls;

		loginRedirector = new FixedURLLoginRedirector("/"); 
	}

	public void setLoginURL(String loginURL) {
		this.loginURL = loginURL;
	}

	public void setLoginFailedURL(String loginFailedURL) {
		this.loginFailedURL = loginFailedURL;
	}

	public void setRedirectAfterLoginURL(String redirectAfterLogin) {
		loginRedirector = new FixedURLLoginRedirector(redirectAfterLogin); 
	}
	
	public void setLoginRedirector(LoginRedirector loginRedirector) {
		this.loginRedirector = loginRedirector;
	}
	
	public void addLoginListener(LoginListener loginListener) {
		loginListeners.add(loginListener);
	}

	/**
	 * Listeners run in the order they were added; redirectAfterLogin calls this before the
	 * redirector.
	 */
	public void emitLogin(Request request, Response response) {
		for(LoginListener l : loginListeners)
			l.onLoggedIn(request, response);
	}

	@Override
	protected boolean authenticate(Request request, Response response) {

		// post the cookie if available
		Cookie credentialsCookie = request.getCookies().getFirst(
				getCookieName());
		// A cookie that does not parse still sets a null challenge response, which replaces any
		// the request carried, and leaves TRUSTED_COOKIE_PARSED unset. The parent's authenticate
		// then decides.
		if (credentialsCookie != null) {
			ChallengeResponse challenge = parseCredentials(credentialsCookie.getValue());
			if(challenge != null)
				request.getAttributes().put(TRUSTED_COOKIE_PARSED, Boolean.TRUE);
			request.setChallengeResponse(challenge);
		}

		return super.authenticate(request, response);
	}

	public boolean hasValidSecureCookie(Request request) {
		Cookie credentialsCookie = request.getCookies().getFirst(getCookieName());
		if (credentialsCookie != null) {
			return parseCredentials(credentialsCookie.getValue()) != null;
		}
		return false;
	}
	
	public String formatExternalCredentials(ChallengeResponse cr) throws GeneralSecurityException {
		return formatCredentials(cr);
	}
 
	@Deprecated
	public void setAuthenticatedCookie(Request request, Response response) {
		authenticated(request, response);
	}

	protected boolean isLoggingIn(Request request, Response response) {
		// Login is intercepted only for a POST to exactly the login path, compared against the
		// path without its query.
		return isInterceptingLogin()
				&& getLoginPath().equals(requestURL(request))
				&& Method.POST.equals(request.getMethod());
	}

	protected boolean isLoggingOut(Request request, Response response) {
		return isInterceptingLogout()
				&& getLogoutPath().equals(requestURL(request))
				&& (Method.GET.equals(request.getMethod()) || Method.POST
						.equals(request.getMethod()));
	}

	@Override
	protected int beforeHandle(Request request, Response response) {
		log.debug("cookie authenticator: beforeHandle");
		String path = requestURL(request);

		// Login and logout paths are always handled here even when the public matcher covers them;
		// otherwise they would never be intercepted.
		if (!getLoginPath().equals(path)
				&& !getLogoutPath().equals(path)
				&& publicUrls.match(path)) {
			log.debug("cookie authenticator: public -> skip auth");
			return Filter.CONTINUE;
		}

		if (isLoggingIn(request, response)) {
			// The body is buffered because the parent reads the login form and, after a failure,
			// getFormParamsAsQuery reads it again.
			request.setEntity(new BufferingRepresentation(request.getEntity()));

			// Dropping the old credentials first keeps a previous cookie from authenticating the
			// new login.
			removeSessionCookies(response);
		}

		int ret = super.beforeHandle(request, response);
		log.debug("cookie authenticator: beforeHandle end");

		// shortcut super's beforeHandle response for post processing after login
		if (isLoggingIn(request, response)) {
			// SKIP bypasses the next restlet but still runs afterHandle, where a successful login
			// is redirected.
			ret = Filter.SKIP;
		} else {
			String url = request.getResourceRef().getRemainingPart();
			// A root request carrying the "cz.drabevex.login" attribute is also skipped; afterHandle
			// then redirects it.
			if (request.getAttributes().containsKey("cz.drabevex.login") && (url == null || url.isEmpty() || url.equals("/"))) {
				ret = Filter.SKIP;
			}
		}

		return ret;
	}

	private void removeSessionCookies(Response response) {
		log.debug("cookie authenticator: login -> clear previous cookie");
		// Removed from the request's cookies so the parent does not authenticate with them.
		response.getRequest().getCookies().removeAll(getCookieName());

		Session.clearSessionCookies(response.getRequest());
	}

	public String requestURL(Request request) {
		return request.getResourceRef().getRemainingPart(false, false);
	}

	@Override
	public void challenge(Response response, boolean stale) {
		log.debug("cookie authenticator: challenge");
		super.challenge(response, stale);

		log.debug("cookie authenticator: redirect to login");
		// A failed login POST goes to the login-failed page; any other unauthenticated request
		// goes to the login page carrying its own URL.
		if (isLoggingIn(response.getRequest(), response)) {
			redirectLoginFailed(response);
		} else {
			redirectLogin(response);
		}
	}

	@Override
	protected int logout(Request request, Response response) {
		int result = super.logout(request, response);

		Session.expireSession(response);

		redirectLogin(response);

		return result;
	}

	protected void redirectLogin(Response response) {
		Request request = response.getRequest();
		String url = request.getResourceRef().getRemainingPart();
		if (log.isDebugEnabled())
			log.debug("cookie authenticator: targetURL=" + url);
		// The current URL is percent-encoded into targetURL so that its own query stays inside the
		// parameter. With root "/app/" the result is "/app/static/login.page?targetURL=" followed
		// by the encoded URL.
		response.redirectSeeOther(RequestUtils.getRootPath(request) + loginURL
				+ "?" + getRedirectQueryName() + "=" + Reference.encode(url));
	}

	protected void redirectLoginFailed(Response response) {
		Request request = response.getRequest();
		String query = getFormParamsAsQuery(request);
				
		Form form  = request.getResourceRef().getQueryAsForm();
		String targetUri = form.getFirstValue(getRedirectQueryName());
		String hash = "";
		// The fragment comes from the query's "hash" value and is added only when a target URL is
		// present. For example, leftover form field remember=on with hash=top gives
		// "/app/static/login.page?failed&remember=on#top".
		if (!(targetUri == null || targetUri.isEmpty())) {
			hash = form.getFirstValue("hash");
			if (hash == null || hash.isEmpty()) {
				hash = "";
			} else {
				hash = "#"+hash;
			}
		}
		
		response.redirectSeeOther(RequestUtils.getRootPath(request)
				+ loginFailedURL + "&" + query + hash);
	}

	private String getFormParamsAsQuery(Request req) {
		Representation ent = req.getEntity();
		Form loginForm = new Form(ent);

		// do not copy login and password
		loginForm.removeAll(getSecretFormName());
		loginForm.removeAll(getIdentifierFormName());

		return loginForm.getQueryString();
	}

	@Override
	protected void afterHandle(Request request, Response response) {
		if (isLoggingIn(request, response)) {
			// A Location that is already set means challenge redirected to the failure page; none
			// means the login succeeded.
			if (response.getLocationRef() == null) {
				log.debug("cookie authenticator: login succeeded -> redirect by rule");
				redirectAfterLogin(request, response);
			}
		} else if (request.getAttributes().containsKey("cz.drabevex.login")) {
			String url = request.getResourceRef().getRemainingPart();
			if (url == null || url.isEmpty() || url.equals("/")) {
				redirectAfterLogin(request, response);
			}
		}

		super.afterHandle(request, response);
	}

	protected void attemptRedirect(Request request, Response response) {
		
	}

	private void redirectAfterLogin(Request request, Response response) {
		emitLogin(request, response);
		loginRedirector.redirectAfterLogin(request, response);
	}
	
	static class AllowURLACLRuleURLMatcher implements URLMatcher {
		/**
		 * match receives only the path, so the request passed to isProtected is taken from
		 * Request.getCurrent, the one being handled on this thread.
		 */
		private final List<ACLRule> rules;

		public AllowURLACLRuleURLMatcher(List<ACLRule> rules) {
			this.rules = rules;
		}

		@Override
		public boolean match(String path) {
			Request request = Request.getCurrent();
			// If a Deny rule applies first, the path is not public, even when a later Allow rule
			// matches it.
			for(ACLRule rule : rules) {
				if(rule.isProtected(path, request)) {
					return rule instanceof AllowURLACLRule; // finds first rule which matches
				}
			}
			return false;
		}
	}
}
