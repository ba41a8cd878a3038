/*
 * Template method that looks up its first argument as a key in a ResourceBundle and formats the
 * found pattern with MessageFormat, using the remaining scalar arguments as parameters. Errors
 * never reach the template: a missing key yields the key's string form in braces, and any other
 * exception yields its message as output.
 */
package cz.drabevex.libs.freemarker;

import freemarker.ext.servlet.HttpRequestHashModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.text.MessageFormat;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Nacita lokalizaci */
public class MessageMethod implements TemplateMethodModelEx {

	private ResourceBundle bundle;

	public MessageMethod(ResourceBundle messages) {
		bundle = messages;
	}

	@Override
	public Object exec(List arguments) {
		try {
			if (arguments.isEmpty()) {
				throw new TemplateModelException("Wrong number of arguments");
			}

			TemplateScalarModel key = (TemplateScalarModel) arguments.get(0);
			if (key == null) {
				throw new TemplateModelException("key argument is null");
			}

			// Stays null without extra arguments, so MessageFormat leaves placeholders such as {0}
			// as written.
			Object[] params = null;
			if (arguments.size() > 1) {
				params = getParameters(arguments);
			}

			String pattern;
			try {
				pattern = bundle.getString(key.getAsString());
			} catch (MissingResourceException e) {
				return "{" + key + "}";
			}

			return new MessageFormat(pattern, bundle.getLocale()).format(params);
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	private Object[] getParameters(List arguments) throws TemplateModelException {
		Object[] params = new Object[arguments.size() - 1];
		for (int i = 1; i < arguments.size(); i++) {
			if (arguments.get(i) instanceof HttpRequestHashModel) {
				if (arguments.size() <= 2) {
					// A request hash model as the only parameter means no parameters at all.
					return null;
				}
				Object[] prevParams = params;
				params = new Object[arguments.size() - 2];
				if (i > 1) {//copy previous parameters
					System.arraycopy(prevParams, 0, params, 0, i - 1);
				}
			} else if (arguments.get(i) instanceof TemplateScalarModel) {
				TemplateScalarModel value = (TemplateScalarModel) arguments.get(i);
				// Slot i - 1 until a request hash model is skipped, then i - 2. E.g. [key, "a",
				// request, "b"]: "a" lands in 0, the array is rebuilt with length 2 keeping "a",
				// and "b" lands in 3 - 2 = 1.
				params[i - (arguments.size() - params.length)] = value.getAsString();
			}
		}
		return params;
	}

	public void setBundle(ResourceBundle bundle) {
		this.bundle = bundle;
	}

}
