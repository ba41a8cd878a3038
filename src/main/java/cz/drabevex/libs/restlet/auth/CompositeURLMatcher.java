/*
 * A path matches only when the exceptions matcher rejects it and the urls matcher accepts it, so
 * exceptions win over inclusions.
 */
package cz.drabevex.libs.restlet.auth;

public class CompositeURLMatcher implements URLMatcher {
	
	private final URLMatcher exceptions;
	private final URLMatcher urls;
	
	
	public CompositeURLMatcher(URLMatcher exceptions, URLMatcher urls) {
		this.exceptions = exceptions;
		this.urls = urls;
	}
	
	@Override
	public boolean match(String path) {
		if(!exceptions.match(path))
			return urls.match(path);
		else
			return false; 
	}
}
