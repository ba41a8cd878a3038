/*
 * Restlet filter that, after the wrapped handler has produced the response, adds a no-cache
 * directive to JSON responses and leaves all others untouched.
 */
package cz.drabevex.libs.restlet.filter;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CacheDirective;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.routing.Filter;

public class JSONResourceCacheFilter extends Filter {
	public JSONResourceCacheFilter(Context ctx) {
		super(ctx);
	}

	@Override
	protected void afterHandle(Request request, Response response) {
		Representation entity = response.getEntity();
		if (entity != null) {
			MediaType responseMediaType = response.getEntity().getMediaType();
			// The true argument ignores media-type parameters, so application/json;charset=UTF-8
			// also gets no-cache; a null entity is skipped above.
			if (MediaType.APPLICATION_JSON.equals(responseMediaType, true)) {
				response.getCacheDirectives().add(CacheDirective.noCache());
			}
		}
	}
}
