/*
 * Mutable holder for one LDAP server's host, port and SSL flag, filled through setters and printed
 * as host:port.
 */
package cz.drabevex.libs.ldap;

/**
 * LDAP server address as configured, e.g. {"host":"127.0.0.1","port":10389,"ssl":false}.
 */
public class ServerAddress {

	private String host;
	private int port;
	private boolean ssl;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
