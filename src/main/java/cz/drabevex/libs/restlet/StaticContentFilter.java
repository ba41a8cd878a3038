/*
 * Marks every response that passes through as cacheable for 31536000 seconds (365 days), replacing
 * any cache directives the wrapped restlet set.
 */
package cz.drabevex.libs.restlet;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CacheDirective;
import org.restlet.routing.Filter;

public class StaticContentFilter extends Filter{
	
	@Override
	protected void afterHandle(Request request, Response response) {
		List<CacheDirective> cd = new ArrayList<>();
		cd.add(CacheDirective.maxAge(31536000));
		response.setCacheDirectives(cd);
		super.afterHandle(request, response);
	}

}
