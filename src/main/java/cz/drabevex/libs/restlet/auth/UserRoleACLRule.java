/*
 * Access rule that covers the paths its URL matcher accepts and grants access when the client
 * holds a role whose name is in the rule's set.
 */
package cz.drabevex.libs.restlet.auth;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.security.Role;

public class UserRoleACLRule implements ACLRule {
	private final URLMatcher urlMatcher;
	private final Set<String> roleNames;

	/**
	 * Enum roles are stored by name(), so a constant ADMIN matches a client role named "ADMIN";
	 * duplicate roles collapse into one set entry.
	 */
	public <E extends Enum<E>> UserRoleACLRule(URLMatcher urlMatcher, E... roles) {
		this.urlMatcher = urlMatcher;
		this.roleNames = new HashSet<>(roles.length);
		for (E role : roles) {
			this.roleNames.add(role.name());
		}
	}

	public UserRoleACLRule(URLMatcher urlMatcher, String... roleNames) {
		this.urlMatcher = urlMatcher;
		this.roleNames = new HashSet<>(roleNames.length);
		Collections.addAll(this.roleNames, roleNames);
	}

	@Override
	public Result hasAccess(String remainingPart, Request request, Response response) {
		// Grants on the first client role whose name is in the set; a client without roles, or an
		// empty set, gives FALSE.
		for (Role role : request.getClientInfo().getRoles()) {
			if (roleNames.contains(role.getName())) {
				return Result.TRUE;
			}
		}
		return Result.FALSE;
	}

	@Override
	public boolean isProtected(String remainingPart, Request request) {
		// The matcher alone decides which paths the rule covers; the request is not consulted.
		return urlMatcher.match(remainingPart);
	}
}
