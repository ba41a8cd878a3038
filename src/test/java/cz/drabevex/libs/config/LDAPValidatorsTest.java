/*
 * Runs the LDAP config validators against an in-memory directory started once for the class, plus
 * a port with no listener. Each test builds submitted values as a map, validates them through the
 * shared helper in ServiceValidatorsTest, and checks which keys received error messages.
 */
package cz.drabevex.libs.config;

import static cz.drabevex.libs.stubs.LDAPDirectory.ADMIN_DN;
import static cz.drabevex.libs.stubs.LDAPDirectory.ADMIN_PASSWORD;
import static cz.drabevex.libs.stubs.LDAPDirectory.PEOPLE_DN;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.ldap.DefaultLDAPConnectionProvider;
import cz.drabevex.libs.stubs.LDAPDirectory;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LDAPValidatorsTest {
	static InMemoryDirectoryServer directory;
	static int port;
	static int closedPort;

	/**
	 * Port 0 lets the system pick free ports; the socket closes right away, so closedPort serves
	 * as a port nothing listens on.
	 */
	@BeforeAll
	static void startDirectory() throws Exception {
		directory = LDAPDirectory.start(LDAPDirectory.config(0));
		port = directory.getListenPort();
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
	}

	@AfterAll
	static void stopDirectory() {
		// true also closes existing client connections, not just the listener.
		directory.shutDown(true);
	}

	private static boolean validate(ConfigValidator validator, Map<String, Object> values, Messages msg) {
		return ServiceValidatorsTest.validate(validator, values, msg);
	}

	/**
	 * One server entry in the shape ServerAddress holds: host, port and ssl.
	 */
	private static Map<String, Object> server(int serverPort) {
		return Map.of("host", "127.0.0.1", "port", serverPort, "ssl", false);
	}

	private static Map<String, Object> values(List<Map<String, Object>> servers, String password, String object) {
		Map<String, Object> values = new HashMap<>();
		values.put("servers", servers);
		values.put("user", ADMIN_DN);
		values.put("password", password);
		values.put("object", object);
		return values;
	}

	@Test
	void ldapValidatorTriesServersInOrder() {
		// Checks the server list, binds as user with password, then checks that the DN under
		// object exists.
		LDAPValidator validator = new LDAPValidator("servers", "user", "password").checkObjectExistence("object");
		Messages msg = new Messages();
		// The first server is down, yet validation passes because the next one is tried.
		assertTrue(validate(validator, values(List.of(server(closedPort), server(port)), ADMIN_PASSWORD, PEOPLE_DN), msg), msg.toString());

		msg = new Messages();
		assertFalse(validate(validator, values(List.of(server(closedPort), server(closedPort)), ADMIN_PASSWORD, PEOPLE_DN), msg));
		// With both servers down there are exactly two messages, including an error on servers.
		assertTrue(msg.getMessages().size() == 2 && msg.contains(Message.Severity.ERROR, "servers"), msg.toString());

		msg = new Messages();
		assertFalse(validate(validator, values(List.of(server(port)), "wrong", PEOPLE_DN), msg));
		// A failed bind is reported on both the user and password keys.
		assertTrue(msg.contains(Message.Severity.ERROR, "user") && msg.contains(Message.Severity.ERROR, "password"), msg.toString());

		msg = new Messages();
		assertFalse(validate(validator, values(List.of(server(port)), ADMIN_PASSWORD, "ou=nobody," + PEOPLE_DN), msg));
		assertTrue(msg.contains(Message.Severity.ERROR, "object"));
	}

	@Test
	void singleServerValidatorConnectsAndChecksObjects() {
		SingleServerLDAPValidator validator = new SingleServerLDAPValidator("host", "port", "ssl", "user", "password").checkObjectExistence("object");
		// A mutable copy, since Map.of is immutable and later cases change one value each.
		Map<String, Object> values = new HashMap<>(Map.of("host", "127.0.0.1", "port", port, "ssl", false, "user", ADMIN_DN,
				"password", ADMIN_PASSWORD, "object", "root"));
		Messages msg = new Messages();
		assertTrue(validate(validator, values, msg), msg.toString());

		values.put("password", "wrong");
		msg = new Messages();
		assertFalse(validate(validator, values, msg));
		// For the single-server validator a wrong password is reported on the password key.
		assertTrue(msg.contains(Message.Severity.ERROR, "password"));

		values.put("password", ADMIN_PASSWORD);
		values.put("object", "ou=nobody," + PEOPLE_DN);
		msg = new Messages();
		assertFalse(validate(validator, values, msg));
		assertTrue(msg.contains(Message.Severity.ERROR, "object"));
	}

	@Test
	void objectExistenceValidatorReadsEntries() {
		DefaultLDAPConnectionProvider provider = new DefaultLDAPConnectionProvider("127.0.0.1", port, false, ADMIN_DN, ADMIN_PASSWORD);
		// composeDN turns a bare value such as jdoe into uid=jdoe under PEOPLE_DN, and each entry
		// must have the class inetOrgPerson.
		LDAPObjectExistenceValidator validator = new LDAPObjectExistenceValidator(provider, "first", "second")
				.composeDN("uid", PEOPLE_DN).validClasses("inetOrgPerson");
		Messages msg = new Messages();
		assertTrue(validate(validator, Map.of("first", "jdoe", "second", "asmith"), msg), msg.toString());

		msg = new Messages();
		assertFalse(validate(validator, Map.of("first", "jdoe", "second", "nobody"), msg));
		// Errors are per key: only the missing second entry is flagged.
		assertTrue(msg.contains(Message.Severity.ERROR, "second") && !msg.contains(Message.Severity.ERROR, "first"));

		msg = new Messages();
		// Without composeDN the value must be a full DN; the entry exists but is not a
		// groupOfNames, so it fails.
		assertFalse(validate(new LDAPObjectExistenceValidator(provider, "first").validClasses("groupOfNames"), Map.of("first", "uid=jdoe," + PEOPLE_DN), msg));
		assertTrue(msg.contains(Message.Severity.ERROR, "first"));

		DefaultLDAPConnectionProvider down = new DefaultLDAPConnectionProvider("127.0.0.1", closedPort, false, ADMIN_DN, ADMIN_PASSWORD);
		// An unreachable server makes validation fail rather than throw.
		assertFalse(validate(new LDAPObjectExistenceValidator(down, "first"), Map.of("first", "jdoe"), new Messages()));
	}
}
