/*
 * Restlet that renders one fixed FreeMarker template for every request it handles, with a chosen
 * media type and optionally as a named attachment. Each request gets a fresh composite model over
 * the shared data model. The page model provider fills it first, then the template name is added,
 * then the registered providers run in the order they were added. Missing templates become 404
 * responses and other read errors become 500.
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

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.data.Tag;
import org.restlet.ext.freemarker.TemplateRepresentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreemarkerResource extends Restlet {

	private static final Logger log = LoggerFactory.getLogger(FreemarkerResource.class);


	private final String templateName; //template name, e.g. dir/page
	private final MediaType mediaType;
	private final Disposition disposition;
	private final PageModelProvider pageModel;
	private final LocaleProvider localeProvider;
	private final Configuration freemarkerConfig;
	private final TemplateHashModel dataModel;

	private final List<FreemarkerModelProvider> modelProviders = new ArrayList<FreemarkerModelProvider>();

	public FreemarkerResource(String templateName, MediaType mediaType,
							  LocaleProvider localeProvider,
							  Configuration freemarkerConfig, TemplateHashModel dataModel) {
		this(templateName, null, mediaType, localeProvider, freemarkerConfig, dataModel);
	}

	public FreemarkerResource(String templateName, String fileName, MediaType mediaType,
							  Configuration freemarkerConfig, TemplateHashModel dataModel) {
		// Falls back to a provider whose default locale is always English.
		this(templateName, fileName, mediaType, new LocaleProvider(new Locale("en")), freemarkerConfig, dataModel);
	}

	public FreemarkerResource(String templateName, String fileName, MediaType mediaType,
							  LocaleProvider localeProvider,
							  Configuration freemarkerConfig, TemplateHashModel dataModel) {
		this.templateName = templateName;
		this.mediaType = mediaType;
		this.freemarkerConfig = freemarkerConfig;
		this.dataModel = dataModel;

		if(fileName != null) {
			this.disposition = new Disposition("attachment");
			this.disposition.setFilename(fileName);
		} else this.disposition = null;

		this.localeProvider = localeProvider;
		this.pageModel = new PageModelProvider(".ftl", "", localeProvider);
	}

	@Override
	public void handle(Request request, Response response) {
		super.handle(request, response);
		CompositeTemplateModel model = new CompositeTemplateModel(dataModel);
		Locale locale = localeProvider.getCurrentLocale();

		pageModel.provide(request, response, model.getModel());
		// Set after the page model so "template" holds this resource's name, though registered
		// providers running next can still overwrite it.
		model.put("template", this.templateName);
		processModelProviders(request, response, model.getModel());

		try {
			Template pageTemplate = freemarkerConfig.getTemplate(this.templateName, locale, "utf-8");
			TemplateRepresentation ret = new TemplateRepresentation(pageTemplate, model, mediaType);
			if(disposition != null) ret.setDisposition(disposition);

			// An ETag placed in the request attribute "http-ETag" by earlier handling is copied
			// onto the representation.
			String tag = (String)request.getAttributes().get("http-ETag");
			if(tag != null) ret.setTag(new Tag(tag));

			response.setEntity(ret);
		} catch (FileNotFoundException e) {
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND, e);
		} catch (IOException e) {
			response.setStatus(Status.SERVER_ERROR_INTERNAL, e);
		}

	}

	private void processModelProviders(Request request, Response response,
									   SimpleHash model) {
		for(FreemarkerModelProvider prov : this.modelProviders) {
			prov.provide(request, response, model);
		}
	}


	/**
	 * Returns this so registrations can be chained; providers run in the order they were added.
	 */
	public FreemarkerResource register(FreemarkerModelProvider provider) {
		this.modelProviders.add(provider);
		return this;
	}
}
