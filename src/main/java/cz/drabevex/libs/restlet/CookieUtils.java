/*
 * Static helpers for reading, setting and expiring cookies through Restlet request and response
 * objects. The setters reuse a CookieSetting already queued on the response under that name, or
 * else create an access-restricted one whose path is the request's root path, or "/" when that is
 * blank. Expiring a cookie drops it from the incoming request and from the queued settings. It
 * then queues an empty max-age-0 setting for each path prefix of the root path, so a cookie stored
 * under any of them is cleared.
 */
package cz.drabevex.libs.restlet;

import cz.drabevex.libs.util.ValueUtil;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Cookie;
import org.restlet.data.CookieSetting;
import org.restlet.util.Series;

public final class CookieUtils {

    // ------------------------------------------ static methods.

    public static void removeCookie(final Request request, final String cookieName) {
        // Alters only the request's cookie series for later handling in this call; nothing is sent
        // to the client.
        request.getCookies().removeAll(cookieName);
    }

    public static String getCookie(final Request request, final String cookieName) {
        final Cookie cookie = request.getCookies().getFirst(cookieName);
        // Null when the request has no cookie of this name; when there are duplicates, the first
        // one wins.
        return cookie != null ? cookie.getValue() : null;
    }

    public static String[] getCookies(Request request, final String cookieName) {
        return request.getCookies().getValuesArray(cookieName);
    }

    public static void expireCookie(final Response response, final String cookieName) {
        final Series<CookieSetting> cookieSettings = response.getCookieSettings();
        // Settings queued earlier for this name are dropped so they don't conflict with the
        // expiring ones added below.
        cookieSettings.removeAll(cookieName);
        final Request request = response.getRequest();
        removeCookie(request, cookieName);

        final String path = cookiePath(request);
        // One expiring setting per path, because cookies with the same name under different paths
        // are stored separately by the client.
        for (String p : resolveAppPaths(path)) {
            expireCookie(cookieSettings, cookieName, p);
        }
    }

    private static String cookiePath(Request request) {
        final String path = RequestUtils.getRootPath(request);
        return ValueUtil.isBlank(path) ? "/" : path;
    }

    /**
     * Builds every prefix of the path: "/ctx/app" splits into "", "ctx" and "app", skips the blank
     * part, and yields "/", "/ctx", "/ctx/", "/ctx/app"; parts are trimmed.
     */
    static List<String> resolveAppPaths(String contextPath) {
        List<String> paths = new ArrayList<String>();
        if (ValueUtil.isNotBlank(contextPath) && !"/".equals(contextPath)) {
            StringBuilder path = new StringBuilder(contextPath.length() + 1);
            for (String part : contextPath.split("[/]")) {
                if (ValueUtil.isNotBlank(part)) {
                    path.append('/');
                    paths.add(path.toString());
                    path.append(part.trim());
                    paths.add(path.toString());
                }
            }
        }
        // A blank or "/" context leaves the list empty, so "/" alone is returned.
        if (paths.isEmpty()) {
            paths.add("/");
        }
        return paths;
    }

    private static void expireCookie(Series<CookieSetting> cookieSettings, String cookieName, String path) {
        // A null value with max age 0 tells the client to delete the cookie at this path.
        CookieSetting cookie = new CookieSetting(cookieName, null);
        cookie.setAccessRestricted(true);
        cookie.setPath(path);
        cookie.setMaxAge(0);
        cookieSettings.add(cookie);
    }

    /**
     * Returns the queued setting so the caller can adjust it further.
     */
    public static CookieSetting setCookie(Response response,
            final String cookieName, final String value, final int maxAge) {
        CookieSetting cookie = cookieSetting(response, cookieName);
        cookie.setValue(value);
        cookie.setMaxAge(maxAge);
        return cookie;
    }

    public static CookieSetting cookieSetting(final Response response, final String cookieName) {
        return cookieSetting(response.getRequest(), response, cookieName);
    }

    public static Series<CookieSetting> cookieSettings(final Response response, final String cookieName) {
        return cookieSettings(response.getRequest(), response, cookieName);
    }

    public static CookieSetting cookieSetting(
            Request request, Response response, String cookieName) {
        Series<CookieSetting> cookieSettings = response.getCookieSettings();
        // Reusing the first queued setting keeps one setting per name instead of piling up
        // duplicates.
        CookieSetting cookie = cookieSettings.getFirst(cookieName);
        if (cookie == null) {
            cookie = new CookieSetting(cookieName, null);
            cookie.setAccessRestricted(true);
            cookie.setPath(cookiePath(request));
            cookieSettings.add(cookie);
        }
        return cookie;
    }

    public static Series<CookieSetting> cookieSettings(
            Request request, Response response, String cookieName) {
        Series<CookieSetting> cookieSettings = response.getCookieSettings();
        Series<CookieSetting> cookies = cookieSettings.subList(cookieName);
        if (cookies.isEmpty()) {
            CookieSetting cookie = new CookieSetting(cookieName, null);
            cookie.setAccessRestricted(true);
            cookie.setPath(cookiePath(request));
            cookieSettings.add(cookie);
            // The new setting goes into both the response and the returned series, so the caller
            // sees it right away.
            cookies.add(cookie);
        }
        return cookies;
    }

    // ------------------------------------------ affordances.

    private CookieUtils() {
        // Throwing blocks instantiation even through reflection.
        throw new AssertionError();
    }

}
