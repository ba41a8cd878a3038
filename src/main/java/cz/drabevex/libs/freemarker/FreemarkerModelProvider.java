package cz.drabevex.libs.freemarker;

import freemarker.template.SimpleHash;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Interface for providing objects for freemarker model
 */
public interface FreemarkerModelProvider {

	/**
	 * Called once per request, and writes its entries straight into the page model.
	 */
	public void provide(Request request, Response response, SimpleHash model);

}
