/*
 * Translation method for templates. The first argument is a key or literal text, where an "m:"
 * prefix marks a ResourceBundle lookup, and the remaining arguments are MessageFormat parameters.
 * When there are no extra arguments, parameters can come from a bracketed list inside the key.
 * Parameters starting with "m:" are translated recursively before the pattern is formatted with
 * the bundle locale. Failures return text instead of throwing.
 */
package cz.drabevex.libs.freemarker;

import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.config.json.JsonUtils;

import freemarker.ext.servlet.HttpRequestHashModel;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Loads localization */
public class _TMethod implements TemplateMethodModelEx {

	private ResourceBundle bundle;

	public _TMethod(ResourceBundle messages) {
		setBundle(messages);
	}

	@Override
	public Object exec(List arguments) {
		try {
			if (arguments.size() < 1) {
				throw new TemplateModelException("Wrong number of arguments");
			}

			TemplateScalarModel key = (TemplateScalarModel) arguments.get(0);
			if (key == null) {
				throw new TemplateModelException("key argument is null");
			}

			String keyStr = key.getAsString();
			String[] params = null;
			if (arguments.size() > 1) {
				params = new String[arguments.size() - 1];
				for (int i = 1; i < arguments.size(); i++) {
					if (arguments.get(i) instanceof HttpRequestHashModel) {
						if (arguments.size() <= 2) {
							params = null;
							break;
						}
						Object[] prevParams = params;
						params = new String[arguments.size() - 2];
						if (i > 1) {//copy previous parameters
							System.arraycopy(prevParams, 0, params, 0, i - 1);
						}
					} else if (arguments.get(i) instanceof TemplateScalarModel) {
						TemplateScalarModel value = (TemplateScalarModel) arguments.get(i);
						// Slot i - 1, or i - 2 once a request hash model has been dropped.
						params[i - (arguments.size() - params.length)] = value.getAsString();
					}
				}
			} else {
				// no parameters and doesn't start with  "m:" -> directly return string
				if (!keyStr.startsWith("m:")) {
					return keyStr;
				}

				// parse parameters if there are any
				int argStart = keyStr.indexOf('[');
				if (argStart != -1) {
					int argEnd = keyStr.lastIndexOf(']');
					if (argEnd > argStart) {
						// E.g. "m:greet[a,b]" gives params [a, b] and key "m:greet"; any text
						// after the last ']' is also cut off.
						List<String> args = Multivalue.parse(keyStr.substring(argStart + 1, argEnd), ',');
						params = args.toArray(new String[args.size()]);
						keyStr = keyStr.substring(0, argStart);
					}
				}
			}

			String pattern;
			try {
				if (keyStr.startsWith("m:")) {
					keyStr = keyStr.substring(2);
					pattern = bundle.getString(keyStr);
				} else if (params != null) {
					pattern = bundle.getString(keyStr);
				} else {
					// Without "m:" and without parameters the key itself is the pattern; this is
					// reached when the only extra argument was a request hash model.
					pattern = keyStr;
				}
			} catch (MissingResourceException e) {
				if (params != null && params.length != 0) {
					// The unresolved key, already without "m:", is shown together with its
					// parameters serialized by JsonUtils.
					return "{" + keyStr + JsonUtils.toString(params) + "}";
				} else {
					return "{" + keyStr + "}";
				}
			}

			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					String strParam = params[i];
					if (strParam != null && strParam.startsWith("m:")) {
						List<SimpleScalar> arg = Collections.singletonList(new SimpleScalar(strParam));
						// A single-argument call resolves this "m:" parameter, including any
						// bracketed list of its own.
						params[i] = (String)exec(arg);
					}
				}
			}

			// Doubling apostrophes makes MessageFormat print them literally instead of treating
			// them as quotes.
			pattern = pattern.replace("'", "''");
			return new MessageFormat(pattern, bundle.getLocale()).format(params);
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	public void setBundle(ResourceBundle bundle) {
		this.bundle = bundle;
	}

}
