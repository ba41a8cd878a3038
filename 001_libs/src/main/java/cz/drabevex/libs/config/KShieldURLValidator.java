package cz.drabevex.libs.config;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.util.ValueUtil;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KShieldURLValidator implements ConfigValidator {
	private static final Logger log = LoggerFactory.getLogger(KShieldURLValidator.class);
	private static final ObjectMapper objectMapper = new ObjectMapper();
	
	private final String urlKey;
	private final String modeKey;
	private final String apiKeyKey;
	
	public KShieldURLValidator() {
		this("kshieldServerURL", "kshieldAuthenticationMode");
	}
	
	public KShieldURLValidator(String urlKey, String modeKey) {
		this(urlKey, modeKey, "kshieldAPIKey");
	}

	public KShieldURLValidator(String urlKey, String modeKey, String apiKeyKey) {
		super();
		this.urlKey = urlKey;
		this.modeKey = modeKey;
		this.apiKeyKey = apiKeyKey;
	}

	@Override
	public boolean validate(Config config, ConfigSection cs, ConfigValues values, Messages msg) {
		try {
			String mode = values.get(modeKey);
			
			// Mode "NONE" skips the check, so the URL and API key are never read and need not be
			// set.
			if ("NONE".equals(mode)) { // Nothing to validate
				return true;
			}
			
			String url = values.get(urlKey);
			String apiKey = values.get(apiKeyKey);
			
			// The URL is concatenated as given; the API key is appended as is as query parameter
			// "key", only when not blank.
			HttpGet httpget = new HttpGet(
					url+"/json/userByIP/127.0.0.1"+
					(ValueUtil.isNotBlank(apiKey) ? "?key="+apiKey : ""));

			return validateKShieldUrl(msg, httpget);
		}
		catch (ConfigValueException e) {
			msg.addError(e.getKey(), e.getMessage());
			return false;
		}
	}
	
	/**
	 * Executes the given request and checks the server response.
	 */
	protected boolean validateKShieldUrl(Messages msg, HttpGet httpget) {
		// A fresh client per call; try-with-resources closes client and response on every path,
		// including the early return.
		try (CloseableHttpClient httpclient = HttpClients.createDefault();
				CloseableHttpResponse response = httpclient.execute(httpget)) {
			HttpEntity entity = response.getEntity();
			// A missing body, missing status line or any status other than 200 is reported as an
			// invalid response on urlKey.
			if (entity != null && response.getStatusLine() != null) {
				int httpStatus = response.getStatusLine().getStatusCode();
				if (httpStatus == 200) {
					return checkKShieldResponse(entity);
				}
			}
			if (log.isDebugEnabled())
				log.debug("no response entity returned "+response.getStatusLine());
			msg.addError(urlKey, "m:kshield.server.invalid.response");
		}
		catch (IOException ex) {
			if (log.isDebugEnabled())
				log.debug("io error during validation", ex);
			// Connection and JSON parse failures are reported on urlKey with the exception
			// message.
			msg.addError(urlKey, ex.getMessage());
		}
		return false;
	}
	

	/**
	 * JsonParseException is an IOException, so malformed JSON reaches the caller's IOException
	 * handler.
	 */
	private boolean checkKShieldResponse(HttpEntity entity) throws IOException, JsonParseException {
		log.debug("KeyShield SSO response received");
		try (JsonParser jp = objectMapper.getFactory().createParser(entity.getContent())) {
			JsonNode tree = objectMapper.readTree(jp);
			if (tree.isObject()) {
				JsonNode ipAddress = ((ObjectNode)tree).get("ipAddress");
				// ipAddress must be a scalar with non-empty text; an object, array or empty string
				// fails.
				if (ipAddress != null && ipAddress.isValueNode() && ipAddress.asText() != null && ! ipAddress.asText().isEmpty()) {
					return true;
				}
				log.debug("no ipAddress value returned");
			}
			// Also reached for an object without a usable ipAddress.
			if (log.isDebugEnabled())
				log.debug("not a valid JSON Container instance: "+tree.toString());
			return false;
		}	
	}
	
}
