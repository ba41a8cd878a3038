/*
 * Exercises the configuration library end to end: sections declared in code with typed defaults,
 * loading and saving .properties files, secret and password-encrypted values, section templates
 * with named instances, form definitions, and validation of submitted values. Each test builds a
 * Config, writes or reads files in a per-test temporary directory and checks what comes back.
 * Tests call init() after declaring sections and before setting values. Reloading is done by a
 * fresh Config with the same declarations.
 */
package cz.drabevex.libs.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

	/**
	 * Used to check that enum keys are read by constant name, e.g. mode=FULL, and appear as names
	 * in form defaults.
	 */
	enum Mode { NONE, BASIC, FULL }

	/**
	 * JUnit gives each test a fresh directory; the file provider and the new-file validator are
	 * rooted here.
	 */
	@TempDir
	Path dir;

	/**
	 * Replaces any earlier content, so one file can be reused for several load cases.
	 */
	private static void write(Path file, String text) throws Exception {
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Jackson keeps JSON numbers as Integer and strings as String, so "port":"500" and "port":80
	 * test both text and numeric input to the "form" section.
	 */
	static ConfigValues formValues(Config config, String json) throws Exception {
		@SuppressWarnings("unchecked")
		Map<String, Object> map = new ObjectMapper().readValue(json, Map.class);
		return new ConfigValues(config, config.getSection("form"), map);
	}

	@Test
	void loadsTypedValuesFromFileWithBOM() throws Exception {
		// The cert key names a file that must exist in dir; a load naming a missing file throws,
		// as the end of this test shows.
		Files.createFile(dir.resolve("cert.pem"));
		Config config = new Config();
		ConfigSection cs = config.newSection("main");
		cs.add("name", "default name");
		cs.add("title", "untitled");
		cs.add("count", 5);
		cs.add("big", 1L);
		cs.add("enabled", false);
		cs.add("mode", Mode.BASIC);
		cs.add("cert", new DirFileProvider(dir.toString()));
		// Multivalue items split on commas, while double or single quotes keep a comma or space
		// inside one item, as the hosts assertion shows.
		cs.add("hosts").setMultivalue();
		// Combines the two file keys ldapHost and ldapPort into one value read as host:port.
		cs.add("ldap", new HostPortValue("ldapHost", "ldapPort"));
		Path file = dir.resolve("app.properties");
		// The text starts with a UTF-8 BOM and holds non-ASCII letters, so the load must skip the
		// BOM and decode UTF-8; otherwise the first key would carry the BOM character and name
		// would keep its default.
		Files.write(file, ("\ufeffname=Žluťoučký kůň\ncount=42\nbig=9000000000\nenabled=true\nmode=FULL\n"
				+ "cert=cert.pem\nhosts=\"a,b\",c,'d e'\nldapHost=ldap.local\nldapPort=389\n").getBytes(StandardCharsets.UTF_8));

		assertTrue(config.load(file.toString()));
		assertEquals("Žluťoučký kůň", config.get("name"));
		// title is absent from the file, so its declared default remains.
		assertEquals("untitled", config.get("title"));
		assertEquals(42, config.getInt("count"));
		// 9000000000 is beyond the int range, so this key needs the long getter.
		assertEquals(9000000000L, config.getLong("big"));
		assertTrue(config.getBoolean("enabled"));
		assertEquals(Mode.FULL, config.getEnum("mode", Mode.class));
		assertEquals("cert.pem", config.get("cert"));
		assertEquals(Arrays.asList("a,b", "c", "d e"), config.getValues("hosts"));
		assertEquals("ldap.local:389", config.get("ldap"));

		// A one-key config checks the rules: an unknown key in the file makes validate() fail,
		// while text that is not a number makes load() itself throw.
		Config small = new Config();
		small.newSection("main").add("count", 5);
		write(file, "count=1\n");
		small.load(file.toString());
		assertTrue(small.validate());
		write(file, "count=1\nunknownKey=x\n");
		small.load(file.toString());
		assertFalse(small.validate());
		write(file, "count=many\n");
		assertThrows(ConfigValueFormatException.class, () -> small.load(file.toString()));
		write(file, "cert=missing.pem\n");
		// A file reference to a file not present in dir is rejected at load time.
		assertThrows(ConfigValueMissingException.class, () -> config.load(file.toString()));
	}

	@Test
	void saveWritesDefaultsAndEncryptsSecretValues() throws Exception {
		Config config = new Config();
		// Name, label and description; the saved header names the message key m:cfg.db.desc rather
		// than the given description text.
		ConfigSection cs = config.newSection("db", "Database", "Database connection");
		cs.add("user", "admin").setLabel("User");
		cs.add("port", 5432).setLabel("Port");
		// A secret key with no default; the saved file must not contain its plain text.
		cs.add("password").setSecret().setLabel("Password");
		config.init();
		config.set("user", "scott");
		config.set("password", "tiger secret");
		Path file = dir.resolve("db.properties");
		config.save(file.toString());

		String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		// Lines end in CRLF. A changed key is written under a comment with its label and default,
		// while an unchanged one appears only commented out, e.g. # port=5432.
		assertTrue(text.startsWith("### m:cfg.db.desc\r\n# User - "));
		assertTrue(text.contains("# default value: admin\r\nuser=scott"));
		assertTrue(text.contains("# port=5432"));
		// The secret is absent in plain form; its stored text starts with the marker asserted
		// next.
		assertFalse(text.contains("tiger"));
		assertTrue(text.contains("password=»»"));

		// A fresh Config with the same declarations reads the file back and gets the secret in
		// plain text without any password.
		Config reloaded = new Config();
		ConfigSection rs = reloaded.newSection("db");
		rs.add("user", "admin");
		rs.add("port", 5432);
		rs.add("password").setSecret();
		reloaded.load(file.toString());
		assertEquals("scott", reloaded.get("user"));
		assertEquals("tiger secret", reloaded.get("password"));
	}

	@Test
	void encryptedValuesNeedTheirPassword() throws Exception {
		char[] password = "first".toCharArray();
		Config config = new Config();
		ConfigSection cs = config.newSection("keys");
		// An encrypted key with a null default; its value needs the caller's password both to set
		// and to read in plain form.
		cs.addEncrypted("apiSecret", null);
		config.init();
		config.set("apiSecret", "s3cr3t", password);
		// The getter without a password returns the stored encrypted text, not the plain value.
		assertNotEquals("s3cr3t", config.get("apiSecret"));
		assertEquals("s3cr3t", config.get("apiSecret", password));
		// A wrong password throws GeneralSecurityException instead of returning other text.
		assertThrows(GeneralSecurityException.class, () -> config.get("apiSecret", "wrong".toCharArray()));

		Path file = dir.resolve("keys.properties");
		config.save(file.toString());
		Config reloaded = new Config();
		reloaded.newSection("keys").addEncrypted("apiSecret", null);
		reloaded.load(file.toString());
		assertEquals("s3cr3t", reloaded.get("apiSecret", password));

		Messages msg = new Messages();
		// testPassword reads the candidate from the section's encryption-password key and reports
		// a wrong one as an error on that key.
		ConfigValues wrong = new ConfigValues(reloaded, Map.of(cs.getEncryptionPasswordKey(), "wrong"));
		assertFalse(reloaded.testPassword("keys", wrong, msg));
		assertTrue(msg.contains(Message.Severity.ERROR, cs.getEncryptionPasswordKey()));
		assertTrue(reloaded.testPassword("keys", new ConfigValues(reloaded, Map.of(cs.getEncryptionPasswordKey(), "first")), new Messages()));

		char[] newPassword = "second".toCharArray();
		// setPassword re-encrypts the stored values, so afterwards only the new password decrypts
		// them.
		reloaded.setPassword(password, newPassword);
		assertEquals("s3cr3t", reloaded.get("apiSecret", newPassword));
		assertThrows(GeneralSecurityException.class, () -> reloaded.get("apiSecret", password));
	}

	/**
	 * Built anew for both saving and reloading so the two Configs have identical declarations;
	 * app.primary refers to one server instance.
	 */
	private static Config templateConfig() {
		Config config = new Config();
		ConfigSection server = config.newSectionTemplate("server");
		server.add("host", "localhost");
		server.add("token").setHidden().setRequired().setDisableOnHide(true);
		// The template's first field set becomes tabs and conditional on host being alpha;
		// instances keep the tabs type, and their host value carries no displayIf condition.
		server.getFieldSets().get(0).setType("tabs").displayIf("host", "alpha");
		server.add("port", 10);
		ConfigSection app = config.newSection("app");
		app.add("primary", new SectionInstances(config, "server", false)).setOptional();
		return config;
	}

	@Test
	void sectionTemplatesSaveAndRemoveInstances() throws Exception {
		Config config = templateConfig();
		config.init();
		// Instance a becomes the section server_a, and its keys are also reachable as
		// server_a_host.
		config.newSectionFromTemplate("server", "a").set("host", "alpha");
		config.newSectionFromTemplate("server", "b").set("host", "beta");
		config.newSectionFromTemplate("server", "c");
		config.removeSection("server_c");
		config.set("primary", "a");
		StringWriter out = new StringWriter();
		config.save(out);
		// The saved text lists the remaining instance IDs in creation order, without the removed
		// c.
		assertTrue(out.toString().contains("server_instances=a,b"));
		Path file = dir.resolve("servers.properties");
		write(file, out.toString());

		Config reloaded = templateConfig();
		reloaded.load(file.toString());
		assertEquals(Arrays.asList("a", "b"), reloaded.getInstanceIDs("server"));
		assertEquals("alpha", reloaded.get("server_a_host"));
		assertEquals("beta", reloaded.getInstance("server", "b").get("host"));
		assertNull(reloaded.getInstance("server", "b").getValue("host").getDisplayIf());
		assertEquals("tabs", reloaded.getInstance("server", "b").getFieldSets().get(0).getType());
		assertEquals("a", reloaded.get("primary"));
		assertTrue(reloaded.validate());

		// Removing an instance that primary refers to throws with a message key naming the
		// template; removing an ordinary section throws too.
		ConfigInvalidException inUse = assertThrows(ConfigInvalidException.class, () -> reloaded.removeSection("server_a"));
		assertEquals("m:cfg.err.section.server.inuse", inUse.getMessage());
		assertThrows(ConfigInvalidException.class, () -> reloaded.removeSection("app"));
		// Once unreferenced, an instance leaves both the ID list and the section lookup.
		reloaded.removeSection("server_b");
		assertEquals(Arrays.asList("a"), reloaded.getInstanceIDs("server"));
		assertNull(reloaded.getSection("server_b"));
	}

	/**
	 * One field for each validator type, each validator keyed to the field it reports on.
	 */
	private Config formConfig() {
		Config config = new Config();
		ConfigSection form = config.newSection("form");
		form.add("name").setRequired();
		form.add("code", "");
		form.add("zip", "");
		form.add("port", 10);
		form.add("pwd", "");
		form.add("pwd2", "");
		form.add("pattern", "Aa9#");
		form.add("file", "");
		form.addValidator(new NonEmptyStringValidator("name", "m:name.empty"))
				.addValidator(new StringLengthValidator("code", 1, 5))
				.addValidator(new StringRegexValidator("zip", "[0-9]{3} ?[0-9]{2}", "m:zip.invalid"))
				.addValidator(new IntValueValidator("port", 1, 100))
				.addValidator(new PasswordChangeValidator("pwd", "pwd2"))
				.addValidator(new PasswordGeneratorPatternValidator("pattern"))
				.addValidator(new NewFileValidator("file", ".xml", dir.toString(), "m:file.exists"));
		config.init();
		return config;
	}

	@Test
	void formValuesAreValidatedThenSet() throws Exception {
		Files.createFile(dir.resolve("taken.xml"));
		Config config = formConfig();
		Messages msg = new Messages();
		// Each value breaks one validator: empty name, 7-character code over the maximum 5,
		// four-digit zip, port 500 above 100, unequal passwords, pattern letter x outside Aa9#,
		// and a file name matching the existing taken.xml.
		ConfigValues bad = formValues(config, "{\"name\":\"\",\"code\":\"toolong\",\"zip\":\"1234\",\"port\":\"500\","
				+ "\"pwd\":\"a\",\"pwd2\":\"b\",\"pattern\":\"Aa9x\",\"file\":\"taken\"}");
		assertFalse(config.validate("form", bad, msg));
		// Every field must carry its own error, so all validators run rather than stopping at the
		// first failure; pwd and pwd2 are both flagged.
		for (String key : new String[] { "name", "code", "zip", "port", "pwd", "pwd2", "pattern", "file" }) {
			assertTrue(msg.contains(Message.Severity.ERROR, key), key);
		}

		msg = new Messages();
		ConfigValues good = formValues(config, "{\"name\":\"Server\",\"code\":\"ab\",\"zip\":\"602 00\",\"port\":80,"
				+ "\"pwd\":\"x\",\"pwd2\":\"x\",\"pattern\":\"AAaa99\",\"file\":\"new\"}");
		assertTrue(config.validate("form", good, msg), msg.toString());
		// set() with the validated values stores them in the live config, as the getters then
		// show.
		assertTrue(config.set("form", good, msg));
		assertEquals("Server", config.get("name"));
		assertEquals(80, config.getInt("port"));
		assertEquals("602 00", config.get("zip"));
	}

	@Test
	void formDefinitionAndMaskedValues() throws Exception {
		Config config = new Config();
		ConfigSection cs = config.newSection("mail");
		cs.add("mode", Mode.BASIC);
		cs.add("tls", true);
		cs.addFieldSet("m:mail.secret");
		// Fields added after addFieldSet go into a second field set, so token is the first field
		// of fieldsets/1.
		cs.addEncrypted("token", null);
		cs.add("smtpPassword").setSecret();
		// A standalone section used as the default of a multivalue key; its encrypted pin is set
		// before it is attached.
		ConfigSection node = new ConfigSection("node");
		node.addEncrypted("pin", null);
		node.set("pin", "1234", "pw".toCharArray());
		cs.add("nodes", node).setMultivalue();
		config.init();
		config.set("smtpPassword", "hunter2");
		// A secret value's text form hides its plain content.
		assertFalse(cs.getValue("smtpPassword").toString().contains("hunter2"));
		StringWriter out = new StringWriter();
		try (com.fasterxml.jackson.core.JsonGenerator gen = cz.drabevex.libs.config.json.JsonUtils.createGenerator(out)) {
			cz.drabevex.libs.config.json.JsonUtils.writeFormDefinition(gen, config, "mail");
		}
		// The definition holds the form id, defaults as JSON values, the field sets and a schema
		// entry per key; a section default appears as a nested object.
		com.fasterxml.jackson.databind.JsonNode form = new ObjectMapper().readTree(out.toString());
		assertEquals("mail", form.at("/form/id").asText());
		assertEquals("BASIC", form.at("/defaults/mode").asText());
		assertTrue(form.at("/defaults/tls").asBoolean());
		assertEquals(2, form.at("/fieldsets").size());
		assertEquals("token", form.at("/fieldsets/1/fields/0").asText());
		assertTrue(form.at("/schema/mode").isObject());
		assertTrue(form.at("/schema/token").isObject());
		assertTrue(form.at("/schema/nodes/defaultValue").isObject());

		// The text of submitted values shows ordinary values but masks encrypted and secret ones
		// with asterisks.
		ConfigValues values = new ConfigValues(config, cs, Map.of("mode", "FULL", "token", "t0k3n", "smtpPassword", "pw"));
		String text = values.toString();
		assertTrue(text.contains("FULL"));
		assertFalse(text.contains("t0k3n"));
		assertFalse(text.contains("\"pw\""));
		assertTrue(text.contains("****"));
		// Typed getters for an undeclared key throw instead of returning 0 or false.
		assertThrows(ConfigValueMissingException.class, () -> values.getInt("undefined"));
		assertThrows(ConfigValueMissingException.class, () -> values.getLong("undefined"));
		assertThrows(ConfigValueMissingException.class, () -> values.getBoolean("undefined"));
	}
}
