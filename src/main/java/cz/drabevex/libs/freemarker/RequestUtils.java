package cz.drabevex.libs.freemarker;

import org.restlet.Request;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Reference;

/** Utility methods for request and urls */
public class RequestUtils {

	/**
	 * Returns targetURL query parameter
	 * @param request
	 * @return null if parameter is not present or does not have a value
	 */
	public static String getTargetURL(Request request) {
		Reference res = request.getResourceRef();
		return getTargetURL(res);
	}

	/**
	 * Returns targetURL query parameter
	 * @param res
	 * @return null if parameter is not present or does not have a value
	 */
	public static String getTargetURL(Reference res) {
		Form form = res.getQueryAsForm();
		if (form == null) {
			return null;
		}
		Parameter targetURL = form.getFirst("targetURL");
		if (targetURL == null) {
			return null;
		}
		String urlValue = targetURL.getValue();
		// A trailing "?failed" is removed, so "/p/x?failed" gives "/p/x".
		if (urlValue != null && urlValue.endsWith("?failed")) {
			urlValue = urlValue.substring(0, urlValue.length() - "?failed".length());
		}
		return urlValue;
	}

	/**
	 * Extracts 'page' from URL. For example for URL /projects/{measureunit}/proj1/item1 the result will be "item1"
	 * @param targetURL
	 * @return
	 */
	public static String parsePage(String targetURL) {
		// The last "targetURL=" wins, so "/login?targetURL=/p/item1" gives "item1".
		int lastTargetURLIdx = targetURL.lastIndexOf("targetURL=");
		String url;
		if (lastTargetURLIdx == -1) {
			url = targetURL;
		} else {//url may contain another targetURL param
			url = targetURL.substring(lastTargetURLIdx);
		}
		// Everything from the first '?' is cut before taking the last path segment.
		int to = url.indexOf('?');
		if (to != -1) {
			url = url.substring(0, to);
		}
		// Without any '/', lastIndexOf gives -1, so the whole remaining string is returned.
		int from = url.lastIndexOf('/') + 1;
		return url.substring(from);
	}

}
