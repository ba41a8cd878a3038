/*
 * Combines two properties, a host and a port read under separate keys, into one value rendered as
 * the scheme prefix followed by host:port. The host and port are filled only by read, and the
 * password variants of get and set fall back to the plain ones.
 */
package cz.drabevex.libs.config;

import java.security.GeneralSecurityException;
import java.util.Properties;

/**
 * Configuration value represented by its physical host and port.
 * 
 *
 */
public class HostPortValue implements ValueType {
	private String hostKey;
	private String portKey;
	/**
	 * Empty by default, so without a prefix the value is just host:port.
	 */
	private String schemePrefix = "";
	private String defaultHost;
	private String defaultPort;
	private String host;
	private String port;
	
	
	public HostPortValue(String hostKey, String portKey) {
		super();
		this.hostKey = hostKey;
		this.portKey = portKey;
	}

	public HostPortValue(String hostKey, String portKey, String schemePrefix) {
		super();
		this.hostKey = hostKey;
		this.portKey = portKey;
		this.schemePrefix = schemePrefix;
	}

	/**
	 * The key argument is not used; the copy keeps the source's host and port keys, prefix,
	 * defaults and current values.
	 */
	public HostPortValue(String key, HostPortValue src) {
		this.hostKey = src.hostKey;
		this.portKey = src.portKey;
		this.schemePrefix = src.schemePrefix;
		this.defaultHost = src.defaultHost;
		this.defaultPort = src.defaultPort;
		this.host = src.host;
		this.port = src.port;
	}

	@Override
	public void read(ConfigSection cs, Properties config, String prefix,
			boolean required) {
		// The prefix is prepended to both keys and each property falls back to its default when
		// absent: prefix "db." with hostKey "host" reads "db.host".
		this.host = config.getProperty(prefix + hostKey, defaultHost);
		this.port = config.getProperty(prefix + portKey, defaultPort);
	}

	@Override
	public String parseValue(ConfigSection cs, Properties config, String prefix,
			boolean required) throws ConfigValueMissingException {
		return null;
	}

	@Override
	public String getValue() {
		return String.format("%s%s:%s", schemePrefix, host, port);
	}
	
	@Override
	public String getDefaultValue() {
		return String.format("%s%s:%s", schemePrefix, defaultHost, defaultPort);
	}

	@Override
	public void set(String value) throws ConfigValueMissingException,
			ConfigValueFormatException {
	}

	@Override
	public void clear() {
	}
	
	@Override
	public String getValue(char[] encryptionPassword) {
		return getValue(); // value is not encrypted
	}

	@Override
	public void set(String value, char[] encryptionPassword)
			throws GeneralSecurityException, ConfigValueFormatException,
			ConfigValueMissingException {
		set(value);
	}
	
	
	@Override
	public String getLocalizedValue() {
		return getValue();
	}

	@Override
	public ValueType copy(String key) {
		return new HostPortValue(key, this);
	}


}
