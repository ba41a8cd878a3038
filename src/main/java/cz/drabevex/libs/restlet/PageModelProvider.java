/*
 * Fills a FreeMarker model for one page request. The requested path becomes a template name, and
 * the current locale's "messages" bundle is loaded and exposed both raw and through message
 * helpers. The query, a target page, the current Session and the role check are added as well. The
 * page and template extensions drive resolveTemplateName, so both must be set before provide runs.
 * The locale is asked from the injected LocaleProvider on every call.
 */
package cz.drabevex.libs.restlet;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.libs.freemarker.IsMemberOfMethod;
import cz.drabevex.libs.freemarker.MessageMethod;
import cz.drabevex.libs.freemarker._TMethod;
import cz.drabevex.libs.restlet.auth.Session;

import freemarker.template.SimpleHash;

import java.util.Locale;
import java.util.ResourceBundle;

import org.restlet.Request;
import org.restlet.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageModelProvider implements FreemarkerModelProvider {
	private static final Logger log = LoggerFactory.getLogger(PageModelProvider.class);
	
	private String pageExtension = ".page";
	private String templateExtension = ".ftl";
	private final LocaleProvider localeProvider;
	
	private static final IsMemberOfMethod IS_MEMBER_OF = new IsMemberOfMethod();
	
	/**
	 * Shared by every instance and passed to getBundle on each lookup.
	 */
	private static final Utf8ResourceControl resourceControl = new Utf8ResourceControl();
	
	
	public PageModelProvider(String templateExtension, String pageExtension, LocaleProvider localeProvider) {
		this.templateExtension = templateExtension;
		this.pageExtension = pageExtension;
		this.localeProvider = localeProvider;
	}

	@Override
	public void provide(Request request, Response response, SimpleHash model) {
		String page = request.getResourceRef().getRemainingPart(false, false);
		String pageWithQuery = request.getResourceRef().getRemainingPart(false, true);
		String template = resolveTemplateName(page);
		Locale locale = localeProvider.getCurrentLocale();

		// With debug logging on, the bundle cache is cleared on each request, so edited message
		// files are loaded again by the getBundle call below.
		if(log.isDebugEnabled())
			ResourceBundle.clearCache();

		ResourceBundle messages = ResourceBundle.getBundle("messages", locale, resourceControl);

		model.put("locale", locale);
		model.put("template", template);
		model.put("message", new MessageMethod(messages));
		_TMethod tm = new _TMethod(messages);
		model.put("_t", tm);
		// Both keys hold the same instance, so templates may use either spelling.
		model.put("_T", tm);
		model.put("messages", messages);
		model.put("page", page);
		model.put("pageWithQuery", pageWithQuery);
		model.put("queryParams", request.getResourceRef().getQueryAsForm().getValuesMap());
		model.put("targetPage", getTargetPage(request));
		model.put("session", Session.getCurrent());
		model.put("isMemberOf", IS_MEMBER_OF);
		model.put("hasRole", IS_MEMBER_OF); // alias
	}

	/**
	 * Cuts as many characters as the page extension has and appends the template extension, e.g.
	 * "admin/users.page" with ".page" and ".ftl" gives "admin/users.ftl". The suffix itself is not
	 * checked, so the caller must pass a path that ends in the page extension.
	 */
	String resolveTemplateName(String relativePart) {
		return relativePart.substring(0, relativePart.length() - pageExtension.length()) + templateExtension;
	}
	
	/**
	 * Gives an empty string when the query has no targetURL. Otherwise it keeps only the last path
	 * segment without its query, e.g. "app/admin/users.page?id=3" gives "users.page".
	 */
	private String getTargetPage(Request request) {
		String targetURL = request.getResourceRef().getQueryAsForm().getValuesMap().get("targetURL");
		if(targetURL != null) {
			return RequestUtils.parsePage(targetURL);
		} else {
			return "";
		}
	}

	public String getPageExtension() {
		return pageExtension;
	}

	public void setPageExtension(String pageExtension) {
		this.pageExtension = pageExtension;
	}

	public String getTemplateExtension() {
		return templateExtension;
	}

	public void setTemplateExtension(String templateExtension) {
		this.templateExtension = templateExtension;
	}
}
