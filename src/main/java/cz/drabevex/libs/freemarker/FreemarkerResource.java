package cz.drabevex.libs.freemarker;

import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.libs.restlet.PageModelProvider;

import freemarker.template.Configuration;
import freemarker.template.SimpleHash;
import freemarker.template.Template;
import freemarker.template.TemplateHashModel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.freemarker.TemplateRepresentation;

/**
 * Generates page using Freemarker (just a reduced version specific for generating html page)
 */
@Deprecated
public class FreemarkerResource extends Restlet {

	private final String templateName;
	private final MediaType mediaType;
	private final Disposition disposition;
	private final PageModelProvider pageModel;
	private final LocaleProvider localeProvider;
	private final Configuration freemarkerConfig;
	private final TemplateHashModel dataModel;
	private final List<FreemarkerModelProvider> modelProviders = new ArrayList<>();

	/**
	 * Initialize resource
	 * @param templateName name of template to use
	 * @param mediaType media type of result
	 * @param localeProvider provider of locales
	 * @param freemarkerConfig freemarker configuration object
	 * @param dataModel data model for page
	 */
	public FreemarkerResource(String templateName, MediaType mediaType, LocaleProvider localeProvider, Configuration freemarkerConfig, TemplateHashModel dataModel) {
		this(templateName, null, mediaType, localeProvider, freemarkerConfig, dataModel);
	}

	/**
	 * Initialize resource
	 * @param templateName name of template to use
	 * @param fileName name of attachment file, or null for no attachment
	 * @param mediaType media type of result
	 * @param freemarkerConfig freemarker configuration object
	 * @param dataModel data model for page
	 */
	public FreemarkerResource(String templateName, String fileName, MediaType mediaType, Configuration freemarkerConfig, TemplateHashModel dataModel) {
		// Without a locale provider, templates and page data use the English locale.
		this(templateName, fileName, mediaType, new LocaleProvider(new Locale("en")), freemarkerConfig, dataModel);
	}

	/**
	 * Initialize resource
	 * @param templateName name of template to use
	 * @param fileName name of attachment file, or null for no attachment
	 * @param mediaType media type of result
	 * @param localeProvider provider of locales
	 * @param freemarkerConfig freemarker configuration object
	 * @param dataModel data model for page
	 */
	public FreemarkerResource(String templateName, String fileName, MediaType mediaType, LocaleProvider localeProvider, Configuration freemarkerConfig, TemplateHashModel dataModel) {
		this.templateName = templateName;
		this.mediaType = mediaType;
		this.freemarkerConfig = freemarkerConfig;
		this.dataModel = dataModel;
		// A null fileName leaves the response without a Content-Disposition, so it is shown inline
		// rather than downloaded.
		if (fileName != null) {
			disposition = new Disposition("attachment");
			disposition.setFilename(fileName);
		} else {
			disposition = null;
		}
		this.localeProvider = localeProvider;
		// Page data is resolved with the ".ftl" suffix and the same locale provider used to pick
		// the template.
		this.pageModel = new PageModelProvider(".ftl", "", localeProvider);
	}

	@Override
	public void handle(Request request, Response response) {
		super.handle(request, response);

		// A fresh composite per request keeps request entries out of the shared data model, while
		// its entries shadow the data model's.
		CompositeTemplateModel model = new CompositeTemplateModel(dataModel);
		Locale locale = localeProvider.getCurrentLocale();
		// Order matters: page data first, then "template", then registered providers, so each
		// later step can overwrite keys of an earlier one.
		pageModel.provide(request, response, model.getModel());
		model.put("template", templateName);
		processModelProviders(request, response, model.getModel());
		try {
			// The template is looked up per request with the current locale and read as UTF-8.
			Template pageTemplate = freemarkerConfig.getTemplate(templateName, locale, "utf-8");
			TemplateRepresentation representation = new TemplateRepresentation(pageTemplate, model, mediaType);
			if (disposition != null) {
				representation.setDisposition(disposition);
			}
			response.setEntity(representation);
		} catch (FileNotFoundException e) {
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND, e);
		} catch (IOException e) {
			response.setStatus(Status.SERVER_ERROR_INTERNAL, e);
		}
	}

	private void processModelProviders(Request request, Response response, SimpleHash model) {
		for (FreemarkerModelProvider prov : modelProviders) {
			prov.provide(request, response, model);
		}
	}

	/**
	 * Register model provider
	 * @param provider
	 * @return self
	 */
	public FreemarkerResource register(FreemarkerModelProvider provider) {
		// Providers run in registration order on every request, after the built-in entries.
		modelProviders.add(provider);
		return this;
	}

}
