/*
 * ServerResource that answers GET by rendering a template prepared by FreemarkerDirectory with its
 * model, always as HTML.
 */
package cz.drabevex.libs.restlet;

import freemarker.template.Template;

import org.restlet.data.MediaType;
import org.restlet.ext.freemarker.TemplateRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;

public class FreemarkerServerResource extends ServerResource {

	private Template pageTemplate;
	private Object dataModel;

	public FreemarkerServerResource(Template pageTemplate, Object dataModel) {
		this.pageTemplate = pageTemplate;
		this.dataModel = dataModel;
	}

	@Override
	protected Representation get() throws ResourceException {
		// The media type is fixed to HTML whatever the template produces.
		return new TemplateRepresentation(pageTemplate, dataModel, MediaType.TEXT_HTML);
	}

}
