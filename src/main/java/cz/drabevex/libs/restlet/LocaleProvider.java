/*
 * Picks the locale for the current Restlet call. It checks a "locale" request attribute, then a
 * "locale" query parameter, then the user hook, then the "x-app-locale" cookie, and finally falls
 * back to the default.
 */
package cz.drabevex.libs.restlet;

import java.util.Locale;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CookieSetting;

public class LocaleProvider {

    private final Locale defaultLocale;

    public LocaleProvider(Locale defaultLocale) {
        this.defaultLocale = defaultLocale;
    }

    public Locale getCurrentLocale() {
        // Outside a Restlet call there is no current request, so the default locale is returned.
        Request request = Request.getCurrent();
        Response response = Response.getCurrent();
        if (request != null) {
            String localeName = RequestUtils.getStringAttribute(request, "locale", null);

            if (localeName == null) {
                localeName = request.getResourceRef().getQueryAsForm()
                        .getValuesMap().get("locale");
            }

            // An explicit choice replaces any queued x-app-locale cookie, so later requests
            // without the parameter fall back to it.
            if (localeName != null) {
                response.getCookieSettings().removeAll("x-app-locale");
                response.getCookieSettings().add(new CookieSetting("x-app-locale", localeName));
            }

            if (localeName == null) {
                localeName = getCurrentUserLocale();
            }

            if (localeName == null) {
                localeName = request.getCookies().getFirstValue("x-app-locale");
            }

            if (localeName != null)
                return new Locale(localeName);
        }

        return defaultLocale;
    }

    /**
     * Returning null makes the lookup go on to the cookie; a subclass can override this to supply
     * a per-user locale.
     */
    public String getCurrentUserLocale() {
        return null;
    }


}
