/*
 * Decides whether a URL matches; MATCH_ALL and MATCH_NONE return a fixed true or false for every
 * URL through MatchAll.
 */
package cz.drabevex.libs.restlet.auth;

public interface URLMatcher {
	public static final URLMatcher MATCH_ALL = new MatchAll(true);
	public static final URLMatcher MATCH_NONE = new MatchAll(false);
	
	boolean match(String url);

	static class MatchAll implements URLMatcher {
		final boolean res;

		public MatchAll(boolean res) {
			this.res = res;
		}

		@Override
		public boolean match(String url) {
			return res;
		}
	}
}
