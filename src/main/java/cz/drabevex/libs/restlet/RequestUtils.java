/*
 * Static helpers that read a Restlet request: the targetURL query parameter used by the login and
 * access flow, the page name inside such a URL, a user@address string for logs, the root path and
 * URL-decoded route attributes. The class is final and its private constructor throws, so it is
 * used only through its static methods.
 */
package cz.drabevex.libs.restlet;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.Request;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Reference;
import org.restlet.security.User;

public final class RequestUtils {
	private static final String TARGET_URL_PARAM = "targetURL";
	/**
	 * Searched for inside nested URLs, so only the innermost targetURL value is kept.
	 */
	private static final String TARGET_URL_QUERY = TARGET_URL_PARAM + "=";

	public static String getTargetURL(Request request) {
		return getTargetURL(request.getResourceRef());
	}

	/**
	 * Returns null when the reference has no form or no targetURL parameter. A trailing "?failed"
	 * marker is removed, so "admin/x.page?failed" yields "admin/x.page".
	 */
	public static String getTargetURL(Reference res) {
		Form form = res.getQueryAsForm();
		if(form == null)
			return null;
		
		Parameter targetURL = form.getFirst(TARGET_URL_PARAM);
		if(targetURL == null)
			return null;

		String urlValue = targetURL.getValue();
		if(urlValue.endsWith("?failed"))
			urlValue = urlValue.substring(0, urlValue.length() - "?failed".length());
		return urlValue;
	}
	
	/**
	 * Strips leading path segments from targetURL parameter of the url
	 * @param targetURL
	 * @return
	 */
	public static String parsePage(String targetURL) {
		// The last "targetURL=" wins. For example, "static/login.page?targetURL=admin/x.page?id=3"
		// becomes "admin/x.page?id=3", then "admin/x.page" after stripQuery, then "x.page" after
		// stripPath.
		int lastTargetURLIdx = targetURL.lastIndexOf(TARGET_URL_QUERY);
		String url;
		if(lastTargetURLIdx == -1) {
			url = targetURL;
		} else {
			url = targetURL.substring(lastTargetURLIdx + TARGET_URL_QUERY.length());
		}
		
		url = stripQuery(url);
		
		return stripPath(url);
	}
	

	/**
	 * With no slash, lastIndexOf gives -1 and the whole string is kept.
	 */
	private static String stripPath(String url) {
		int lastSlash = url.lastIndexOf('/');
		return url.substring(lastSlash + 1);
	}

	private static String stripQuery(String url) {
		int queryStart = url.indexOf('?');
		if(queryStart != -1)
			return url.substring(0, queryStart);
		else
			return url;
	}

	/**
	 * Same steps as parsePage but the query is kept, so "a/b.page?id=3" gives "b.page?id=3".
	 */
	public static String parsePageWithQuery(String targetURL) {
		int lastTargetURLIdx = targetURL.lastIndexOf(TARGET_URL_QUERY);
		String url;
		if(lastTargetURLIdx == -1) {
			url = targetURL;
		} else {
			url = targetURL.substring(lastTargetURLIdx + TARGET_URL_QUERY.length());
		}

		return stripPath(url);
	}

	/**
	 * @return username@IP of the request in a human readable form
	 */
	public static String getUserInfo(Request request) {
		User user = request.getClientInfo().getUser();
		String userName = user != null ? user.getIdentifier() : "<unknown>"; 
		
		return userName + "@" + request.getClientInfo().getUpstreamAddress();
	}

	/**
	 * Never returns null: a missing root reference or path yields "", so callers can prefix it
	 * directly.
	 */
	public static String getRootPath(Request request) {
		if(request.getRootRef() != null) {
			String path = request.getRootRef().getPath();
			if(path != null)
				return path;
		}
		return "";
	}
	
	/**
	 * The attribute must be a String or absent. A present value is URL-decoded as UTF-8, so
	 * "a%20b" becomes "a b"; an absent one returns defaultVal without decoding it.
	 */
	public static String getStringAttribute(Request request, String name, String defaultVal) {
		String ret = defaultVal;
		try {
			String value = (String) request.getAttributes().get(name);
			if(value != null)
				ret = URLDecoder.decode(value, "utf-8");
			return ret;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("utf-8 missing?"); // should never happen
		}
	}

	/**
	 * Throwing here also blocks instantiation through reflection.
	 */
	private RequestUtils() { throw new AssertionError(); } 
}
