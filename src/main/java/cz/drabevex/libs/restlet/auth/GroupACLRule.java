/*
 * Access rule that protects the paths its URL matcher accepts. It grants access when the current
 * session holds a role named like any of the given enum constants.
 */
package cz.drabevex.libs.restlet.auth;

import org.restlet.Request;
import org.restlet.Response;

@Deprecated
public class GroupACLRule<EnumType extends Enum<EnumType>> implements ACLRule
{
    protected final URLMatcher urls;
    protected final EnumType[] groups;

    public GroupACLRule(URLMatcher urls, EnumType... groups)
    {
        this.urls = urls;
        this.groups = groups;
    }

    @Override
    public Result hasAccess(String remainingPart, Request request, Response response)
    {
        for (EnumType group : groups)
        {
            // Roles are compared by the constant's name(). With an empty group list the loop never
            // runs, so the rule returns FALSE.
            if (Session.getCurrent().hasRole(group.name()))
                return Result.TRUE;
        }
        return Result.FALSE;
    }

    @Override
    public boolean isProtected(String remainingPart, Request request)
    {
        return urls.match(remainingPart);
    }
}
