/*
 * Resource bundle control that reads .properties bundles through a UTF-8 reader, so non-ASCII text
 * needs no escapes; other formats keep the default loading.
 */
package cz.drabevex.libs.restlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads .properties resource bundles as UTF-8 text.
 */
public class Utf8ResourceControl extends ResourceBundle.Control {

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IllegalAccessException, InstantiationException, IOException {
		// Class-based bundles ("java.class") are passed to the default implementation.
		if (!"java.properties".equals(format)) {
			return super.newBundle(baseName, locale, format, loader, reload);
		}
		// For baseName "messages" and locale cs_CZ this gives the resource name
		// messages_cs_CZ.properties.
		String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
		InputStream is = loader.getResourceAsStream(resourceName);
		// Returning null tells ResourceBundle this candidate does not exist, so it moves on to the
		// next locale.
		if (is == null) {
			return null;
		}
		// The try-with-resources closes the reader, and with it the stream, once the bundle has
		// read all entries.
		try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
			return new PropertyResourceBundle(reader);
		}
	}
}
