/*
 * Serves a directory in which page-extension requests are rendered through FreeMarker and all
 * others go to the normal static handling. Each rendered request gets a fresh composite model over
 * the shared data model. The page model provider fills that model first, then any providers
 * registered for the exact relative path run in registration order. The template for the current
 * locale is then loaded and wrapped in a FreemarkerServerResource that renders it as HTML, with
 * caching turned off.
 */
package cz.drabevex.libs.restlet;

import cz.drabevex.libs.freemarker.CompositeTemplateModel;
import cz.drabevex.libs.freemarker.FreemarkerModelProvider;

import freemarker.template.Configuration;
import freemarker.template.SimpleHash;
import freemarker.template.Template;
import freemarker.template.TemplateHashModel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CacheDirective;
import org.restlet.resource.Directory;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Freemarker directory is a Restlet directory allowing the publication of Freemarker template resources
 * and static resources, as well as the usage of .page files.
 *
 * Requests ending with the page extension are rendered from the template resolved by the page model;
 * all other requests are served as static resources.
 */
public class FreemarkerDirectory extends Directory {

	private static final Logger log = LoggerFactory.getLogger(FreemarkerDirectory.class);

	private final Configuration freemarkerConfig;
	private final TemplateHashModel dataModel;
	private final PageModelProvider pageModel;
	private final LocaleProvider localeProvider;
	/**
	 * When true, only pages passed to register are rendered as templates; other page requests fall
	 * through to static handling.
	 */
	private final boolean registerAll;

	/**
	 * Keyed by the remaining URI part exactly as find and create read it, without query and not
	 * decoded; each list runs in registration order.
	 */
	private final Map<String, List<FreemarkerModelProvider>> modelProviders = new TreeMap<String, List<FreemarkerModelProvider>>();

	public FreemarkerDirectory(Context context, String rootUri, LocaleProvider localeProvider, Configuration freemarkerConfig, TemplateHashModel dataModel, boolean registerAll) {
		super(context, rootUri);
		this.freemarkerConfig = freemarkerConfig;
		this.dataModel = dataModel;
		this.pageModel = new PageModelProvider(".ftl", ".page", localeProvider);
		this.localeProvider = localeProvider;
		this.registerAll = registerAll;
	}

	public FreemarkerDirectory(Context context, String rootUri, LocaleProvider localeProvider, Configuration freemarkerConfig, TemplateHashModel dataModel) {
		this(context, rootUri, localeProvider, freemarkerConfig, dataModel, false);
	}

	@Override
	public ServerResource find(Request request, Response response) {
		String relativePart = request.getResourceRef().getRemainingPart(false, false);
		// With defaults, "about.page" is rendered when registerAll is false; when it is true,
		// "about.page" must be registered first, or else super.create handles it as a static
		// resource.
		if(relativePart.endsWith(pageModel.getPageExtension()) && (!registerAll || modelProviders.containsKey(relativePart))) return create(request,response);
		else return super.create(request,response);
	}

	@Override
	public ServerResource create(Request request, Response response) {
		try {
			String relativePart = request.getResourceRef().getRemainingPart(false, false);
			CompositeTemplateModel model = new CompositeTemplateModel(dataModel);
			String template = pageModel.resolveTemplateName(relativePart);
			Locale locale = localeProvider.getCurrentLocale();

			// The page model fills the model before the registered providers run, so a provider
			// can replace its entries.
			pageModel.provide(request, response, model.getModel());
			processModelProviders(relativePart, request, response, model.getModel());
			// The providers have already run even if loading the template fails here.
			Template pageTemplate = freemarkerConfig.getTemplate(template, locale, "utf-8");
			if (pageTemplate == null) {
				return null;
			} else {
				List<CacheDirective> cacheDirectives = response.getCacheDirectives();
				// These directives stop clients and proxies from caching or storing the rendered
				// page.
				cacheDirectives.add(CacheDirective.noCache());
				cacheDirectives.add(CacheDirective.noStore());
				cacheDirectives.add(CacheDirective.mustRevalidate());

				return new FreemarkerServerResource(pageTemplate, model);
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			log.error("Error reading page template: " + e.getMessage(), e);
			return null;
		}
	}



	private void processModelProviders(String relativePart, Request request,
									   Response response, SimpleHash model) {
		List<FreemarkerModelProvider> plist = modelProviders.get(relativePart);
		if(plist != null) {
			if(log.isTraceEnabled()) log.trace("found model provider for '" + relativePart + "'");
			for(FreemarkerModelProvider prov : plist) {
				prov.provide(request, response, model);
			}
		} else {
			if(log.isTraceEnabled()) log.trace("no model provider for '" + relativePart + "'");
		}
	}

	public String getPageExtension() {
		return pageModel.getPageExtension();
	}

	public void setPageExtension(String pageExtension) {
		pageModel.setPageExtension(pageExtension);
	}

	public String getTemplateExtension() {
		return pageModel.getTemplateExtension();
	}

	public void setTemplateExtension(String templateExtension) {
		pageModel.setTemplateExtension(templateExtension);
	}

	public Object getDataModel() {
		return dataModel;
	}

	/**
	 * Adds a page with no providers, only to make it eligible when registerAll is set; an existing
	 * provider list is kept.
	 */
	public void register(String pageURI) {
		if(!modelProviders.containsKey(pageURI)) {
			modelProviders.put(pageURI, new ArrayList<FreemarkerModelProvider>());
		}
	}

	/**
	 * Creates the list on first use; registering the same provider twice makes it run twice per
	 * request.
	 */
	public void register(String pageURI, FreemarkerModelProvider modelProvider) {
		List<FreemarkerModelProvider> plist = modelProviders.get(pageURI);
		if(plist == null) {
			plist = new ArrayList<FreemarkerModelProvider>();
			modelProviders.put(pageURI, plist);
		}
		plist.add(modelProvider);
	}
}
