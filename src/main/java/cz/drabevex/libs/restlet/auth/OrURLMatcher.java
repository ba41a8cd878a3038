/*
 * Matches a path when any of its matchers does, checking them in order and stopping at the first
 * hit. With no matchers it matches nothing.
 */
package cz.drabevex.libs.restlet.auth;

public class OrURLMatcher implements URLMatcher
{
  private URLMatcher[] matchers;

  public OrURLMatcher(URLMatcher... matchers)
  {
    this.matchers = matchers;
  }

  @Override
  public boolean match(String path)
  {
    for (URLMatcher matcher : matchers)
    {
      if (matcher.match(path))
        return true;
    }
    return false;
  }

}
