/*
 * Exercises the configuration validators against real resources: a PKCS12 key store created with
 * the JDK keytool, a local HTTP stub and closed ports for the URL validator, and condition and
 * chain wrappers around a non-empty-string check. Every case goes through validate, which builds a
 * one-section Config holding the supplied keys and hands the validator a ConfigValues view of the
 * map plus a fresh Messages collector. Assertions check both the boolean result and which key any
 * ERROR message is attached to. A validator that fails without tagging the expected key therefore
 * still fails the test.
 */
package cz.drabevex.libs.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.stubs.UserByIPServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceValidatorsTest {

	/**
	 * Adds every map key to the section before validating, so the validator finds each key
	 * declared there; the values it reads come only from the map given to ConfigValues. The
	 * validator's boolean is returned unchanged, and its messages stay in msg for the caller to
	 * inspect.
	 */
	static boolean validate(ConfigValidator validator, Map<String, Object> values, Messages msg) {
		Config config = new Config();
		ConfigSection cs = config.newSection("svc");
		for (String key : values.keySet()) {
			cs.add(key, "");
		}
		return validator.validate(config, cs, new ConfigValues(config, cs, values), msg);
	}

	@Test
	void keyStoreValidatorOpensKeyStore(@TempDir Path dir) throws Exception {
		File store = dir.resolve("server.p12").toFile();
		// Runs keytool from the running JDK's java.home to create an RSA key pair under alias
		// server, valid for two days, in a PKCS12 store with password changeit. inheritIO sends
		// keytool's output to the test console.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=server", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
		// A nonzero exit means the store was not written, and the validator checks below would
		// then fail for an unrelated reason.
		assertEquals(0, keytool.waitFor());
		// The validator gets the temp directory, and the keystore values below are bare file names
		// inside it.
		KeyStoreValidator validator = new KeyStoreValidator(dir.toString(), "PKCS12", "keystore", "keystorePassword");

		Messages msg = new Messages();
		// With the right password the check passes; msg.toString() becomes the failure text if it
		// does not.
		assertTrue(validate(validator, Map.of("keystore", "server.p12", "keystorePassword", "changeit"), msg), msg.toString());
		assertFalse(msg.contains(Message.Severity.ERROR));

		msg = new Messages();
		// A wrong password must be reported against the password key, not against the file key.
		assertFalse(validate(validator, Map.of("keystore", "server.p12", "keystorePassword", "wrong"), msg));
		assertTrue(msg.contains(Message.Severity.ERROR, "keystorePassword"));

		msg = new Messages();
		// A missing file is reported against the keystore key instead.
		assertFalse(validate(validator, Map.of("keystore", "missing.p12", "keystorePassword", "changeit"), msg));
		assertTrue(msg.contains(Message.Severity.ERROR, "keystore"));
	}

	@Test
	void kshieldURLValidatorCallsUserByIPService() throws Exception {
		KShieldURLValidator validator = new KShieldURLValidator();
		// The stub listens on an ephemeral port (0) and expects the key apikey. try-with-resources
		// closes it before the closed-port cases below.
		try (UserByIPServer server = new UserByIPServer(0, "apikey")) {
			String url = "http://127.0.0.1:" + server.getPort();
			Messages msg = new Messages();
			assertTrue(validate(validator, Map.of("kshieldServerURL", url, "kshieldAuthenticationMode", "BASIC", "kshieldAPIKey", "apikey"), msg), msg.toString());

			msg = new Messages();
			// Same URL with a wrong key: the failure is attached to the URL key, not to the API
			// key field.
			assertFalse(validate(validator, Map.of("kshieldServerURL", url, "kshieldAuthenticationMode", "BASIC", "kshieldAPIKey", "wrong"), msg));
			assertTrue(msg.contains(Message.Severity.ERROR, "kshieldServerURL"));
		}

		int freePort;
		// Binds an ephemeral port and releases it at once, so the URLs below point at a port with
		// nothing listening.
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		Messages msg = new Messages();
		// Nothing answers on freePort, so BASIC mode fails, and the error is tagged with
		// kshieldServerURL.
		assertFalse(validate(validator, Map.of("kshieldServerURL", "http://127.0.0.1:" + freePort, "kshieldAuthenticationMode", "BASIC", "kshieldAPIKey", ""), msg));
		assertTrue(msg.contains(Message.Severity.ERROR, "kshieldServerURL"));

		msg = new Messages();
		// With mode NONE the same unreachable URL passes, so an unreachable server is not an error
		// in that mode.
		assertTrue(validate(validator, Map.of("kshieldServerURL", "http://127.0.0.1:" + freePort, "kshieldAuthenticationMode", "NONE"), msg));

		msg = new Messages();
		// The space in the path makes the URL malformed, and this is also reported on the URL key.
		assertFalse(validate(validator, Map.of("kshieldServerURL", "http://127.0.0.1:" + freePort + "/a b", "kshieldAuthenticationMode", "BASIC", "kshieldAPIKey", ""), msg));
		assertTrue(msg.contains(Message.Severity.ERROR, "kshieldServerURL"));

		// A server that answers every path with status 200 and an empty body. It checks that a
		// reachable endpoint without a usable response still fails validation.
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.close();
		});
		empty.start();
		try {
			msg = new Messages();
			assertFalse(validate(validator, Map.of("kshieldServerURL", "http://127.0.0.1:" + empty.getAddress().getPort(), "kshieldAuthenticationMode", "BASIC", "kshieldAPIKey", ""), msg));
			assertTrue(msg.contains(Message.Severity.ERROR, "kshieldServerURL"));
		} finally {
			// stop(0) does not wait for open exchanges. The finally block stops the server even
			// when an assertion fails.
			empty.stop(0);
		}
	}

	@Test
	void conditionalValidatorsAndChains() {
		ConfigValidator nameRequired = new NonEmptyStringValidator("name", "m:name.empty");
		// Shared input: mode is LDAP, name is empty and enabled is true. Each wrapper below
		// decides whether nameRequired runs at all.
		Map<String, Object> empty = Map.of("mode", "LDAP", "name", "", "enabled", "true");
		Messages msg = new Messages();
		// The condition mode equals LDAP holds, so the inner check runs and fails on name.
		assertFalse(validate(new ConditionalValidator("mode", "LDAP", nameRequired), empty, msg));
		assertTrue(msg.contains(Message.Severity.ERROR, "name"));
		// The condition does not hold, so the inner check is skipped and the result is true.
		assertTrue(validate(new ConditionalValidator("mode", "NONE", nameRequired), empty, new Messages()));
		// For this input the one-argument form runs the inner check, and its negate() skips it.
		assertFalse(validate(new ConditionalValidator("mode", nameRequired), empty, new Messages()));
		assertTrue(validate(new ConditionalValidator("mode", nameRequired).negate(), empty, new Messages()));
		// Compared against boolean true, the string true in the map satisfies the condition, so
		// the inner check runs and fails.
		assertFalse(validate(new ConfigConditionValidator("enabled", true, nameRequired), empty, new Messages()));
		assertTrue(validate(new ConfigConditionValidator("enabled", true, nameRequired).negate(), empty, new Messages()));
		// mode is LDAP, not NONE, so the inner check is skipped.
		assertTrue(validate(new ConfigConditionValidator("mode", "NONE", nameRequired), empty, new Messages()));

		msg = new Messages();
		// The enum check fails on mode and the chain stops there: no ERROR is recorded for name,
		// although name is empty.
		assertFalse(validate(new ValidatorChain(new EnumValidator<>("mode", ConfigTest.Mode.class), nameRequired), empty, msg));
		assertFalse(msg.contains(Message.Severity.ERROR, "name"));
		assertTrue(msg.contains(Message.Severity.ERROR, "mode"));
		// NEW is a Thread.State constant, so the enum step passes and the chain reaches
		// nameRequired. The result then depends on name alone: empty fails, x passes.
		assertFalse(validate(new ValidatorChain(new EnumValidator<>("mode", Thread.State.class), nameRequired), Map.of("mode", "NEW", "name", ""), new Messages()));
		assertTrue(validate(new ValidatorChain(new EnumValidator<>("mode", Thread.State.class), nameRequired), Map.of("mode", "NEW", "name", "x"), new Messages()));
	}
}
