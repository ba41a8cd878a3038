package cz.drabevex.libs.stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

/**
 * Stand-in for an LDAP directory: the UnboundID in-memory directory server on 127.0.0.1, loaded
 * with the small tree in stubs/directory.ldif (people jdoe and asmith, groups admins and users).
 * The administrator binds as {@link #ADMIN_DN} with {@link #ADMIN_PASSWORD}.
 * Run: mvn -B -q test-compile exec:java -Dexec.mainClass=cz.drabevex.libs.stubs.LDAPDirectory [-Dexec.args=10389]
 */
public class LDAPDirectory {
	public static final String BASE_DN = "dc=example,dc=com";
	public static final String PEOPLE_DN = "ou=people," + BASE_DN;
	public static final String GROUPS_DN = "ou=groups," + BASE_DN;
	public static final String ADMIN_DN = "cn=admin," + BASE_DN;
	public static final String ADMIN_PASSWORD = "admin-password";
	public static final String LDIF = "stubs/directory.ldif";

	/**
	 * Settings of a directory with a plain LDAP listener on 127.0.0.1 (port 0 picks a free port).
	 */
	public static InMemoryDirectoryServerConfig config(int port) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		config.addAdditionalBindCredentials(ADMIN_DN, ADMIN_PASSWORD);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
		return config;
	}

	/**
	 * Starts a directory with the given settings, loaded with the test tree.
	 */
	public static InMemoryDirectoryServer start(InMemoryDirectoryServerConfig config) throws Exception {
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, LDIF);
		server.startListening();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
		start(config(port));
		System.out.println("LDAP directory stand-in listening on ldap://127.0.0.1:" + port + " (" + BASE_DN + ")");
	}
}
