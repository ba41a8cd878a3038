/*
 * Renders FreeMarker templates, loaded by name from the configuration or parsed from a string,
 * into a Writer or a returned String. Each public method resolves a Template and hands it to the
 * private render, which processes it with the model. That render logs any TemplateException and
 * rethrows it as an IOException. The configuration can be replaced through the setter and is read
 * on each call.
 */
package cz.drabevex.libs.freemarker;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders named or string templates using Freemarker
 */
public class TemplateService implements cz.drabevex.libs.app.TemplateService {

	private static final Logger log = LoggerFactory.getLogger(TemplateService.class);
	private Configuration templateConfiguration;

	public Configuration getTemplateConfiguration() {
		return templateConfiguration;
	}

	public TemplateService(Configuration templateConfiguration) {
		this.templateConfiguration = templateConfiguration;
	}

	public void setTemplateConfiguration(Configuration templateConfiguration) {
		this.templateConfiguration = templateConfiguration;
	}

	@Override
	public String render(String templateName, Map<String, Object> model) throws IOException {
		// Initial buffer capacity only; the writer grows for longer output.
		Writer writer = new StringWriter(5000);
		render(templateName, model, writer);
		return writer.toString();
	}

	@Override
	public void render(String templateName, Map<String, Object> model, Writer writer) throws IOException {
		Template tpl = templateConfiguration.getTemplate(templateName);
		render(tpl, model, writer);
	}

	@Override
	public void renderStringTemplate(String templateStr, Map<String, Object> model, Writer writer) throws IOException {
		// Each call parses the string again under the fixed name "tmp".
		Template tpl = new Template("tmp", new StringReader(templateStr), templateConfiguration);
		render(tpl, model, writer);
	}

	@Override
	public String renderStringTemplate(String templateStr, Map<String, Object> model) throws IOException {
		Template tpl = new Template("tmp", new StringReader(templateStr), templateConfiguration);
		Writer writer = new StringWriter(5000);
		render(tpl, model, writer);
		return writer.toString();
	}

	private void render(Template tpl, Map<String, Object> model, Writer writer) throws IOException {
		try {
			tpl.process(model, writer);
		} catch (TemplateException e) {
			log.error("template error:", e);
			// Keeps the TemplateException as the cause so callers still get the full template
			// error.
			throw new IOException("template error: " + e.getMessage(), e);
		}
	}

	/**
	 * Builds a configuration that loads template files under basePath, wraps model objects with
	 * DefaultObjectWrapper and reads templates as UTF-8.
	 */
	public static Configuration createFreemarkerConfig(String basePath) throws IOException {
		Configuration cfg = new Configuration();
		cfg.setDirectoryForTemplateLoading(new File(basePath));
		cfg.setObjectWrapper(new DefaultObjectWrapper());
		cfg.setDefaultEncoding("utf-8");
		return cfg;
	}
}
