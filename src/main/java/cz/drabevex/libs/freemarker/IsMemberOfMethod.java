/*
 * Answers whether the session from Session.getCurrent() holds the role named by the template's
 * first argument, returning a boolean to the template.
 */
package cz.drabevex.libs.freemarker;

import cz.drabevex.libs.restlet.auth.Session;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.util.List;

/**
 * Template method isMemberOf("role"): true when the current session has the role.
 */
public class IsMemberOfMethod implements TemplateMethodModelEx {

	@Override
	public Object exec(List arguments) throws TemplateModelException {
		// Only the first argument is read and extras are ignored, but a call with none is an
		// error.
		if (arguments.isEmpty()) {
			throw new TemplateModelException("Wrong number of arguments");
		}
		Object role = arguments.get(0);
		// A template string arrives as a TemplateScalarModel; any other object is turned into text
		// with String.valueOf.
		String roleName = role instanceof TemplateScalarModel ? ((TemplateScalarModel) role).getAsString() : String.valueOf(role);
		Session session = Session.getCurrent();
		// With no current session the answer is false, not an error.
		return session != null && session.hasRole(roleName);
	}
}
