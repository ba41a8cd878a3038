/*
 * Renders templates, either named templates or raw template text, with a parameter map, returning
 * the result as a string or writing it to a Writer.
 */
package cz.drabevex.libs.app;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateService {

	public String render(String templateName, Map<String,Object> parameters) throws IOException;
	public void render(String templateName, Map<String,Object> parameters, Writer output) throws IOException;
	public String renderStringTemplate(String templateText, Map<String,Object> parameters) throws IOException;
	public void renderStringTemplate(String templateText, Map<String,Object> parameters, Writer output) throws IOException;

	
}
