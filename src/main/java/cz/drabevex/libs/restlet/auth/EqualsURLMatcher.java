/*
 * Matches a path only when it equals one of the listed URLs exactly; an empty list matches nothing
 * before negation.
 */
package cz.drabevex.libs.restlet.auth;

public class EqualsURLMatcher extends AbstractURLMatcher {

	public EqualsURLMatcher(String... urls)  {
		super(urls);
	}

	@Override
	protected boolean doMatch(String path)  {
		for(String url : urls) {
			if(url.equals(path))
				return true;
		}
		return false;
	}
}
