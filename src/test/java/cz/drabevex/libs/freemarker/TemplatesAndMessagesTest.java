/*
 * Tests the FreeMarker helpers and the message collection. It covers TemplateService rendering
 * from a temp directory and from inline strings, and the translate and message methods against the
 * English messages bundle. It also covers how Localized builds strings, and how Messages adds,
 * looks up, merges and removes entries. BUNDLE is loaded once and shared by the translation tests.
 * args wraps plain strings as SimpleScalar so they can be passed to exec like template arguments.
 */
package cz.drabevex.libs.freemarker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.util.Localized;

import freemarker.ext.servlet.HttpRequestHashModel;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModelException;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplatesAndMessagesTest {
	static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages", Locale.ENGLISH);

	private static List<SimpleScalar> args(String... values) {
		return Arrays.stream(values).map(SimpleScalar::new).toList();
	}

	@Test
	void templateServiceRendersNamedAndStringTemplates(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("mail.ftl"), "Dear ${name}, you have ${count} messages.");
		TemplateService service = new TemplateService(TemplateService.createFreemarkerConfig(dir.toString()));
		Map<String, Object> model = Map.of("name", "Jan", "count", 3);
		assertEquals("Dear Jan, you have 3 messages.", service.render("mail.ftl", model));
		assertEquals("Hi Jan!", service.renderStringTemplate("Hi ${name}!", model));
		// A name with no file in the directory surfaces as FileNotFoundException from render, not
		// as an empty result.
		assertThrows(FileNotFoundException.class, () -> service.render("missing.ftl", model));
	}

	@Test
	void translateMethodsFormatMessages() throws Exception {
		_TMethod t = new _TMethod(BUNDLE);
		// A single argument is translated only when it has the m: prefix. With further arguments,
		// the first one is taken as a key even without the prefix and formatted with the rest,
		// like the bracket form m:hello[Jan,3].
		assertEquals("Sign in", t.exec(args("m:login.title")));
		assertEquals("plain text", t.exec(args("plain text")));
		assertEquals("Hello Jan, you have 2 roles", t.exec(args("hello", "Jan", "2")));
		assertEquals("Hello Jan, you have 3 roles", t.exec(args("m:hello[Jan,3]")));
		// Arguments are translated too: m:login.title becomes Sign in inside the formatted text.
		assertEquals("Hello Sign in, you have 1 roles", t.exec(args("hello", "m:login.title", "1")));
		// Unknown keys come back wrapped in braces, and any arguments are kept as a quoted list
		// inside them.
		assertEquals("{no.such}", t.exec(args("m:no.such")));
		assertEquals("{no.such[\"a\"]}", t.exec(args("no.such", "a")));

		MessageMethod message = new MessageMethod(BUNDLE);
		assertEquals("Sign in", message.exec(args("login.title")));
		assertEquals("Hello Eva, you have 5 roles", message.exec(args("hello", "Eva", "5")));
		// A request hash model mixed into the arguments is skipped by both methods, wherever it
		// stands, and the other arguments keep their numbering.
		HttpRequestHashModel request = new HttpRequestHashModel(null, null);
		assertEquals("Hello Jan, you have 2 roles", t.exec(List.of(new SimpleScalar("hello"), new SimpleScalar("Jan"), request, new SimpleScalar("2"))));
		assertEquals("Hello Eva, you have 5 roles", message.exec(List.of(new SimpleScalar("hello"), new SimpleScalar("Eva"), new SimpleScalar("5"), request)));

		// Localized.msg encodes a key and its arguments as one m: string with quoted values, which
		// exec can expand later.
		assertEquals("m:hello[\"Jan\",\"2\"]", Localized.msg("hello", "Jan", 2));
		assertEquals("Hello Jan, you have 2 roles", t.exec(args(Localized.msg("hello", "Jan", 2))));
		assertEquals("Hello Jan, you have 2 roles", Localized._T(BUNDLE, "m:hello", "Jan", 2));
		// For an unknown key, _T keeps the braces and appends the arguments outside them, unlike
		// exec above.
		assertEquals("{no.such}[\"x\"]", Localized._T(BUNDLE, "m:no.such", "x"));
		assertEquals("literal", Localized._T(BUNDLE, "literal"));
		// An empty argument list is rejected with TemplateModelException.
		assertThrows(TemplateModelException.class, () -> new IsMemberOfMethod().exec(List.of()));
	}

	@Test
	void messagesAreFoundAndRemovedByKey() {
		Messages msg = new Messages();
		msg.addError("name", "empty");
		// addKey attaches a second key to the same message, so the warning is found under host
		// although it was added for port.
		msg.addWarning("port", "low").addKey("host");
		msg.addInfo("saved");
		assertTrue(msg.contains(Message.Severity.ERROR, "name"));
		assertFalse(msg.contains(Message.Severity.ERROR, "port"));
		assertTrue(msg.contains(Message.Severity.WARNING, "host"));
		Messages all = new Messages();
		// Merging under form makes the copied messages findable by that key. The info message,
		// which had no key of its own, shows this.
		all.add(msg, "form");
		assertTrue(all.contains(Message.Severity.INFO, "form"));
		// Removing by host drops the warning although port was its first key, leaving the error
		// and the info.
		msg.remove("host");
		assertEquals(2, msg.getMessages().size());
		assertFalse(msg.contains(Message.Severity.WARNING));
	}
}
