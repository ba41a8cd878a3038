/*
 * Runs the LDAP helpers against an in-memory directory from the LDAPDirectory stub. It covers
 * binds over plain and LDAPS connections, the connection provider, filter-escaped user searches,
 * DN parsing, the three group managers and the schema cache's choice of display syntax. One shared
 * directory starts on an ephemeral port before all tests and shuts down after them. Tests that
 * need SSL or a server without a schema start their own instance and shut it down in finally.
 * admin() binds as the stub's administrator, and isMember uses an LDAP compare to ask whether a
 * group's member attribute holds a DN.
 */
package cz.drabevex.libs.ldap;

import static cz.drabevex.libs.stubs.LDAPDirectory.ADMIN_DN;
import static cz.drabevex.libs.stubs.LDAPDirectory.ADMIN_PASSWORD;
import static cz.drabevex.libs.stubs.LDAPDirectory.GROUPS_DN;
import static cz.drabevex.libs.stubs.LDAPDirectory.PEOPLE_DN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import cz.drabevex.libs.stubs.LDAPDirectory;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class LDAPTest {
	static final String JDOE = "uid=jdoe," + PEOPLE_DN;
	static final String ASMITH = "uid=asmith," + PEOPLE_DN;
	static final String ADMINS = "cn=admins," + GROUPS_DN;

	static InMemoryDirectoryServer directory;
	static int port;

	@BeforeAll
	static void startDirectory() throws Exception {
		// Port 0 lets the server choose a free port, which is read back for every connect below.
		directory = LDAPDirectory.start(LDAPDirectory.config(0));
		port = directory.getListenPort();
	}

	@AfterAll
	static void stopDirectory() {
		// true also closes the client connections that are still open.
		directory.shutDown(true);
	}

	static LDAPConnectionExt admin() throws LDAPException {
		return LDAP.connect("127.0.0.1", port, false, ADMIN_DN, ADMIN_PASSWORD);
	}

	static boolean isMember(LDAPConnection conn, String groupDN, String userDN) throws LDAPException {
		return conn.compare(groupDN, new LDAPAttribute("member", userDN));
	}

	@Test
	void connectBindsWithPasswordPlainAndSSL() throws Exception {
		try (LDAPConnectionExt conn = LDAP.connect("127.0.0.1", port, false, JDOE, "jdoe-password")) {
			assertTrue(conn.isBound());
			assertEquals(JDOE, conn.getAuthenticationDN());
		}
		// A wrong password raises an exception with INVALID_CREDENTIALS; it does not return an
		// unbound connection.
		LDAPException wrong = assertThrows(LDAPException.class, () -> LDAP.connect("127.0.0.1", port, false, JDOE, "nope"));
		assertEquals(LDAPException.INVALID_CREDENTIALS, wrong.getResultCode());

		// Creates a temporary self-signed PKCS12 key store; the pair holds the file and its
		// password.
		ObjectPair<File, char[]> keyStore = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("LDAPTest", "PKCS12");
		InMemoryDirectoryServerConfig config = LDAPDirectory.config(0);
		AtomicInteger open = new AtomicInteger();
		// Counts open connections from the access log. DISCONNECT is tested first because its text
		// also contains CONNECT.
		config.setAccessLogHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getMessage().contains("DISCONNECT")) open.decrementAndGet();
				else if (record.getMessage().contains("CONNECT")) open.incrementAndGet();
			}
			@Override
			public void flush() {
			}
			@Override
			public void close() {
			}
		});
		SSLUtil serverSSL = new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(), keyStore.getSecond(), "PKCS12", null), null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getByName("127.0.0.1"), 0,
				serverSSL.createSSLServerSocketFactory(), null));
		InMemoryDirectoryServer ssl = LDAPDirectory.start(config);
		// A failed bind over SSL must still close its socket. The loop waits up to five seconds
		// (50 × 100 ms) for the log to report the disconnect, and the count must then be back to
		// zero.
		assertThrows(LDAPException.class, () -> LDAP.connect("127.0.0.1", ssl.getListenPort(), true, JDOE, "nope"));
		for (int i = 0; i < 50 && open.get() > 0; i++) Thread.sleep(100);
		assertEquals(0, open.get());
		// A successful LDAPS bind can read an entry, here the sn attribute of jdoe.
		try (LDAPConnectionExt conn = LDAP.connect("127.0.0.1", ssl.getListenPort(), true, ADMIN_DN, ADMIN_PASSWORD)) {
			assertEquals("Doe", LDAP.get(conn.read(JDOE), "sn"));
		} finally {
			ssl.shutDown(true);
		}
	}

	@Test
	void connectionProviderConnectsAndDisconnects() throws Exception {
		DefaultLDAPConnectionProvider provider = new DefaultLDAPConnectionProvider("127.0.0.1", port, false, ADMIN_DN, ADMIN_PASSWORD);
		LDAPConnection conn = provider.connect();
		assertTrue(conn.isConnected());
		// disconnect closes the connection, and a null argument is ignored without throwing.
		provider.disconnect(conn);
		assertFalse(conn.isConnected());
		provider.disconnect(null);

		LDAPConnectionExt ext = admin();
		// Closing an LDAPConnectionExt also disconnects it.
		ext.close();
		assertFalse(ext.isConnected());
	}

	@Test
	void searchesEscapeFilterValuesAndDNHelpers() throws Exception {
		try (LDAPConnectionExt conn = admin()) {
			// An exact uid match yields exactly one DN.
			LDAPSearchResults found = LDAP.searchUser(conn, PEOPLE_DN, "uid", "jdoe");
			assertEquals(JDOE, LDAP.buildDNList(found, ";"));
			// The * and the )( sequence are matched as literal characters, so neither widens the
			// filter. Both searches find nothing and give an empty list.
			assertEquals("", LDAP.buildDNList(LDAP.searchUser(conn, PEOPLE_DN, "uid", "jd*"), ";"));
			assertEquals("", LDAP.buildDNList(LDAP.searchUser(conn, PEOPLE_DN, "uid", "x)(uid=*"), ";"));
			// The in-memory server is not recognized as any specific type, so OTHER is expected.
			assertEquals(LDAP.ServerType.OTHER, LDAP.detectServerType(conn));
		}
		// makeDN puts attribute=value in front of the base DN.
		assertEquals(JDOE, LDAP.makeDN("uid", PEOPLE_DN, "jdoe"));
		// The escaped comma belongs to the value: parsing yields Doe, John without the backslash,
		// and the parent starts after that comma.
		String escaped = "cn=Doe\\, John,ou=people,dc=example,dc=com";
		assertEquals("Doe, John", LDAP.parseUsernameFromDN(escaped));
		assertEquals(PEOPLE_DN, LDAP.getParent(escaped));
		assertEquals("jdoe", LDAP.parseUsernameFromDN(JDOE));
		// A DN with a single RDN has no parent, so the result is null.
		assertNull(LDAP.getParent("dc=com"));
	}

	@Test
	void groupManagersAddAndRemoveMembers() throws Exception {
		// Both managers go through the same steps. Adding twice and removing twice must not fail,
		// and the group's other member must stay.
		for (LDAPGroupManager manager : new LDAPGroupManager[] { new GenericGroupManager(), new ADGroupManager() }) {
			try (LDAPConnectionExt conn = admin()) {
				manager.addUserToGroup(conn, ASMITH, ADMINS);
				manager.addUserToGroup(conn, ASMITH, ADMINS);
				assertTrue(isMember(conn, ADMINS, ASMITH));
				manager.removeUserFromGroup(conn, ASMITH, ADMINS);
				manager.removeUserFromGroup(conn, ASMITH, ADMINS);
				assertFalse(isMember(conn, ADMINS, ASMITH));
				assertTrue(isMember(conn, ADMINS, JDOE));
			}
		}

		InMemoryDirectoryServerConfig config = LDAPDirectory.config(0);
		// With a null schema the in-memory server does no schema checking, so groupMembership can
		// be written on the user entry.
		config.setSchema(null);
		InMemoryDirectoryServer noSchema = LDAPDirectory.start(config);
		try (LDAPConnectionExt conn = LDAP.connect("127.0.0.1", noSchema.getListenPort(), false, ADMIN_DN, ADMIN_PASSWORD)) {
			EDirGroupManager edir = new EDirGroupManager();
			// EDirGroupManager updates both sides, member on the group and groupMembership on the
			// user. Removal clears both, until the user's attribute is gone.
			edir.addUserToGroup(conn, ASMITH, ADMINS);
			edir.addUserToGroup(conn, ASMITH, ADMINS);
			assertTrue(isMember(conn, ADMINS, ASMITH));
			assertTrue(conn.compare(ASMITH, new LDAPAttribute("groupMembership", ADMINS)));
			edir.removeUserFromGroup(conn, ASMITH, ADMINS);
			edir.removeUserFromGroup(conn, ASMITH, ADMINS);
			assertFalse(isMember(conn, ADMINS, ASMITH));
			assertNull(conn.read(ASMITH).getAttribute("groupMembership"));
		} finally {
			noSchema.shutDown(true);
		}
	}

	@Test
	void schemaCachePicksDisplaySyntax() throws Exception {
		// The subject contains <b> so the test can check that the certificate text is
		// HTML-escaped.
		ObjectPair<File, char[]> keyStoreFile = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("LDAPTest <b>", "PKCS12");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStoreFile.getFirst())) {
			keyStore.load(in, keyStoreFile.getSecond());
		}
		byte[] cert = keyStore.getCertificate(keyStore.aliases().nextElement()).getEncoded();
		// Raw bytes for jpegPhoto, expected back as plain Base64.
		byte[] photo = { (byte) 0xff, (byte) 0xd8, 0, 1, 2 };

		LDAPSchemaCacheImpl cache = new LDAPSchemaCacheImpl();
		try (LDAPConnectionExt conn = admin()) {
			// cn uses a text syntax, so the UTF-8 bytes come back as the same string.
			assertEquals("John Doe", cache.getSyntax(conn, "cn").toString("John Doe".getBytes("UTF-8")));
			assertEquals(Base64.getEncoder().encodeToString(photo), cache.getSyntax(conn, "jpegPhoto").toString(photo));
			assertTrue(cache.getSyntax(conn, "jpegPhoto").isBinary());
			// userCertificate is rendered as HTML: a version line, <br/> breaks, the escaped
			// subject, and a PEM block whose body is the Base64 of the whole encoding.
			String certText = cache.getSyntax(conn, "userCertificate").toString(cert);
			assertTrue(certText.startsWith("X509 certificate version: 3<br/>"), certText);
			assertTrue(certText.contains("LDAPTest &lt;b&gt;") && !certText.contains("<b>"), certText);
			assertTrue(certText.contains("-----BEGIN CERTIFICATE-----<br/>" + Base64.getEncoder().encodeToString(cert)));
			// An attribute the schema does not know falls back to the shared DEFAULT_SYNTAX,
			// checked by identity.
			assertSame(LDAPSchemaCacheImpl.DEFAULT_SYNTAX, cache.getSyntax(conn, "noSuchAttribute"));
		}
	}
}
