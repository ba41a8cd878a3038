package cz.drabevex.libs.config;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.ServerAddress;

import java.util.List;

/**
 * Configuration validator which checks if configuration provides
 * valid LDAP server connection parameters.
 * In case validation was successful LDAP connection is created and disconnected (closed).
 */
public class LDAPValidator implements ConfigValidator {
	/** LDAP servers configuration property key */
	private String serversKey;
	/** LDAP server administrator username configuration property key */
	private String usernameKey;
	/** LDAP server administrator password configuration property key */
	private String passwordKey;
	/** Keys of LDAP objects which will be search on connected server */
	private String[] objectKeys = new String[0];

	/**
	 * Construct LDAP validator
	 * @param serversKey LDAP server connection definition key
	 * @param usernameKey LDAP server administrator username configuration property key
	 * @param passwordKey LDAP server administrator password configuration property key
	 */
	public LDAPValidator(String serversKey, String usernameKey, String passwordKey) {
		this.serversKey = serversKey;
		this.usernameKey = usernameKey;
		this.passwordKey = passwordKey;
	}

	/**
	 * Configures keys of LDAP objects which will be checked for existence on connected LDAP server.
	 * This will result in LDAP read call for each object defined here.
	 * @param objectKeys
	 * @return This LDAP object
	 */
	public LDAPValidator checkObjectExistence(String... objectKeys) {
		// Replaces any keys set earlier rather than adding to them. With no keys set, the
		// existence check passes trivially.
		this.objectKeys = objectKeys;
		return this;
	}
	
	public boolean validate(Config config, ConfigSection cs, ConfigValues values, Messages msg) {
		boolean ret = false;
		try {
    		String username = values.get(usernameKey);
    		String password = values.get(passwordKey);
    		List<ServerAddress> servers = values.getObjects(serversKey, ServerAddress.class);
    		Messages connMessages = new Messages();
    		// Per-server failures go to a separate list, which is copied to msg under serversKey
    		// only if every server fails.
    		LDAPConnection conn = connect(servers, username, password, connMessages);
    		if (conn != null) {
    			// validate if requested objects exist on server
    			ret = checkObjectsExistence(conn, values, msg);
    			// Closed only after the object checks, whose result alone decides the outcome.
    			conn.disconnect();
    		} else {
    			msg.add(connMessages, serversKey);
    		}
    	} catch (ConfigValueFormatException e) {
    		msg.addError(e.getKey(), "Invalid value format!").t("cfg.err.valueformat");
    	} catch (ConfigValueMissingException e) {
    		msg.addError(e.getKey(), "Missing value!").t("cfg.err.valuemissing");
    	} catch (LDAPException e) {
    		// Maps the LDAP result code to the keys the user should correct: servers for connect
    		// errors, credentials for a bad login, all three otherwise.
    		if (e.getResultCode() == LDAPException.CONNECT_ERROR) {
    			msg.addError(LDAP.errorMessage(e)).addKey(serversKey);
    		} else if (e.getResultCode() == LDAPException.INVALID_CREDENTIALS) {
    			msg.addError(LDAP.errorMessage(e)).addKey(usernameKey).addKey(passwordKey);
    		} else {
    			msg.addError(LDAP.errorMessage(e)).addKey(serversKey).addKey(usernameKey).addKey(passwordKey);
    		}
    	}
		return ret;
	}

	/**
	 * Connects to one of the LDAP servers with admin credentials
	 * @param servers List of LDAP servers to attempt to connect to (in order of their priority)
	 * @param username LDAP administrator username
	 * @param password LDAP administrator password
	 * @param connMessages Connection (and login) messages (empty if successful)
	 * @return LDAP connection object or null if all servers failed (connection messages details errors for each server)
	 * @throws LDAPException when a server refuses the credentials
	 */
	public static LDAPConnection connect(List<ServerAddress> servers, String username, String password, Messages connMessages) throws LDAPException {
		// Servers are tried in list order and the first that connects wins. An empty list returns
		// null and leaves connMessages empty.
		LDAPConnection conn = null;
		for (ServerAddress server : servers) {
			try {
				conn = LDAP.connect(server.getHost(), server.getPort(), server.isSsl(), username, password);
				break;
			} catch (LDAPException e) {
				if (e.getResultCode() == LDAPException.INVALID_CREDENTIALS) throw e;
				if (connMessages != null) {
					connMessages.addError(server.toString() + " - " + LDAP.errorMessage(e));
				}
			}
		}
		return conn;
	}

	/**
	 * Check if LDAP objects listed as objectKeys exists on LDAP server.
	 */
	public boolean checkObjectsExistence(LDAPConnection conn, ConfigValues values, Messages msg) {
		boolean result = true;
		// Every key is checked even after a failure, so each bad key gets its own message; the DN
		// is quoted unless it is the root.
		for (String key : objectKeys) {
			String objectFDN = "";
			try {
				objectFDN = values.get(key);
				if ("root".equals(objectFDN) || "[root]".equals(objectFDN)) {
					// "root" or "[root]" correspond to empty representation of LDAP root
					objectFDN = "";
				}
				// read throws when the entry cannot be read.
				conn.read(objectFDN);
			} catch (LDAPException ex) {
				if (objectFDN.isEmpty()) {
					msg.addError(LDAP.errorMessage(ex)).addKey(key);
				} else {
					msg.addError("DN:"+objectFDN+" ["+LDAP.errorMessage(ex)+"]").addKey(key);
				}
				result = false;
			} catch (ConfigValueFormatException e) {
				msg.addError(e.getMessage()).addKey(key).t("cfg.err.valueformat");
				result = false;
			} catch (ConfigValueMissingException e) {
				msg.addError(e.getMessage()).addKey(key).t("cfg.err.valuemissing");
				result = false;
			}
		}
		return result;
	}

}
