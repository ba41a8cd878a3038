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
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates KShield URL
 */
public class KShieldURLValidator implements ConfigValidator {
	private static final Logger log = LoggerFactory.getLogger(KShieldURLValidator.class);
	private static final ObjectMapper objectMapper = new ObjectMapper();

    private final String urlKey;
    private final String modeKey;
    private final String apiKeyKey;
    
    /**
     * Default constructor - initializes validator with default keys
     * <p>'kshieldServerURL' - URL key</p>
     * <p>'kshieldAuthenticationMode' - authentication mode key (NONE means no authentication)</p>
     */
    public KShieldURLValidator() {
    	this("kshieldServerURL", "kshieldAuthenticationMode");
    }
    
    /**
     * Custom KShield URL & authentication mode keys
     * @param urlKey KShield URL key
     * @param modeKey KShield authentication mode key
     */
    public KShieldURLValidator(String urlKey, String modeKey) {
        this(urlKey, modeKey, "kshieldAPIKey");
    }

    /**
     * Creates custom KShield URL & authentication mode keys with optional API key
     * @param urlKey KShield URL key
     * @param modeKey KShield authentication mode key
     * @param apiKeyKey optional API key key (used to built url in form baseURL + /json/userByIP/127.0.0.1?key=apiKey)
     */
    public KShieldURLValidator(String urlKey, String modeKey, String apiKeyKey) {
        this.urlKey = urlKey;
        this.modeKey = modeKey;
        this.apiKeyKey = apiKeyKey;
	}

	@Override
	public boolean validate(final Config config, ConfigSection section, final ConfigValues values, final Messages msg) {
        try {
            String mode = values.get(modeKey);
            // Mode NONE passes without any network call. Values that get() rejects are reported
            // under their own key and fail validation.
            if ("NONE".equals(mode)) return true;
            String url = values.get(urlKey);
            String apiKey = values.get(apiKeyKey);
            HttpGet httpget = new HttpGet(url + "/json/userByIP/127.0.0.1" + (ValueUtil.isNotBlank(apiKey) ? "?key="+apiKey : ""));
            return validateKShieldUrl(msg, httpget);
        } catch (ConfigValueException e) {
            msg.addError(e.getKey(), e.getMessage());
        } catch (IllegalArgumentException e) {
            // the URL or the API key gives no valid address
            msg.addError(urlKey, e.getMessage());
        }
        return false;
    }
    
	/**
	 * Opens and closes a new HTTP client on every call. Only status 200 with a body reaches the
	 * body check; any other status, a missing or invalid body or an I/O error adds an error under
	 * urlKey and returns false.
	 */
	protected boolean validateKShieldUrl(Messages msg, HttpGet httpget) {
		boolean checkKShieldResponse = false;
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
		    try (CloseableHttpResponse response = httpclient.execute(httpget)) {
		        HttpEntity entity = response.getEntity();
		        if (entity != null && response.getStatusLine() != null) {
		        	int httpStatus = response.getStatusLine().getStatusCode();
		        	if (httpStatus == HttpStatus.SC_OK) {
		        		checkKShieldResponse = checkKShieldResponse(entity);
		        		if (!checkKShieldResponse) {
		        			msg.addError(urlKey, "m:kshield.server.invalid.response");
		        		}
		        	} else {
		        		if (log.isDebugEnabled()) {
		        			log.debug("no response entity returned " + response.getStatusLine());
		        		}
		            	msg.addError(urlKey, "m:kshield.server.invalid.response");
		        	}
		        } else {
		        	if (log.isDebugEnabled()) {
		        		log.debug("no response entity returned " + response.getStatusLine());
		        	}
		            msg.addError(urlKey, "m:kshield.server.invalid.response");
		        }
		    }
		} catch (IOException ex) {
			if (log.isDebugEnabled()) {
				log.debug("io error during validation", ex);
			}
			msg.addError(urlKey, ex.getMessage());
		}
		return checkKShieldResponse;
	}
	
	/**
	 * Succeeds only when the body is a JSON object with a non-empty scalar ipAddress field.
	 * Malformed JSON raises JsonParseException, an IOException, which the caller reports as an I/O
	 * error.
	 */
	private boolean checkKShieldResponse(HttpEntity entity) throws IOException, JsonParseException {
		log.debug("KeyShield SSO response received");
		try (JsonParser jp = objectMapper.getFactory().createParser(entity.getContent())) {
			JsonNode tree = objectMapper.readTree(jp);
			// an empty body gives no tree
			if (tree != null && tree.isObject()) {
			    ObjectNode userInfo = (ObjectNode) tree;
			    JsonNode ipAddress = userInfo.get("ipAddress");
			    if (ipAddress != null && ipAddress.isValueNode() && (ipAddress.asText() != null) && (!ipAddress.asText().isEmpty())) {
			    	return true;
			    }
				log.debug("no ipAddress value returned");
			} 
			if (log.isDebugEnabled()) {
				log.debug("not a valid JSON Container instance: " + tree);
			}
		}
		return false;
	}

}
