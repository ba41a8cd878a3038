/*
 * Base for path matchers. Subclasses test a path against the collected URL list in doMatch, and
 * match inverts that result once negate() has been called. The add methods and negate return this
 * for chaining.
 */
package cz.drabevex.libs.restlet.auth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public abstract class AbstractURLMatcher implements URLMatcher {
	protected final Collection<String> urls = new ArrayList<>();
	private boolean negate;
	
	public AbstractURLMatcher(String... urls) {
		add(urls);
	}
	
	public AbstractURLMatcher negate() {
		// One-way: nothing resets the flag.
		this.negate = true;
		return this;
	}
	
	@Override
	public boolean match(String path) {
		boolean result = doMatch(path);
		return negate ? !result : result;
	}

	protected abstract boolean doMatch(String path);

	public AbstractURLMatcher add(String url) {
		urls.add(url);
		return this;
	}
	
	public AbstractURLMatcher add(String... urls) {
		Collections.addAll(this.urls, urls);
		return this;
	}
}
