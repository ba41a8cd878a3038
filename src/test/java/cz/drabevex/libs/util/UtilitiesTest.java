/*
 * Unit tests for a set of small utilities: whole-line grep over plain files and zip entries,
 * per-string locking, UDP sending to a target list, quoted multi-value and multiline encoding, BOM
 * skipping, a line parser fed by byte buffers, directory and value-file helpers, typed map lookups
 * and enum value parsing. Each test builds its input in memory or in the temporary directory,
 * calls the utility and asserts on the results. The tests share no state except the directory
 * field, and they need no particular order.
 */
package cz.drabevex.libs.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.drabevex.libs.concurrent.SyncOnString;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.Multiline;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.grep.Grep;
import cz.drabevex.libs.net.MulticastService;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.PushbackInputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilitiesTest {
	/**
	 * JUnit creates this directory before each test and deletes it afterwards, so files written by
	 * one test are never seen by another.
	 */
	@TempDir
	Path dir;

	@Test
	void grepMatchesWholeLinesInFilesAndZips() throws Exception {
		// Only "error 42" matches the case-sensitive pattern. "ERROR 7" matches only when the
		// second constructor argument is true, as the next assertions show.
		String text = "error 42\nERROR 7\nwarning\n";
		Path log = Files.writeString(dir.resolve("app.log"), text);
		Path zip = dir.resolve("logs.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
			for (String name : new String[] { "a.log", "b.log" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(text.getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		StringBuilder out = new StringBuilder();
		new Grep("error \\d+", false).grep(log.toFile(), out);
		assertEquals("error 42\n", out.toString());
		out = new StringBuilder();
		new Grep("error \\d+", true).grep(log.toFile(), out);
		assertEquals("error 42\nERROR 7\n", out.toString());
		out = new StringBuilder();
		// The expected output is empty although every line of both entries contains "error", so
		// the pattern must match a whole line, not part of one.
		new Grep("error", true).grep(zip.toFile(), out);
		assertEquals("", out.toString());
		// The builder is not reset here, so both zip entries add their own "warning" line to the
		// same output.
		new Grep("warn.*", false).grep(zip.toFile(), out);
		assertEquals("warning\nwarning\n", out.toString());
	}

	@Test
	void syncOnStringBlocksTheSameIdOnly() throws Exception {
		SyncOnString sync = new SyncOnString();
		assertTrue(sync.acquire("user1"));
		AtomicBoolean entered = new AtomicBoolean();
		CountDownLatch done = new CountDownLatch(1);
		Thread second = new Thread(() -> {
			sync.acquire("user1");
			entered.set(true);
			sync.release("user1");
			done.countDown();
		});
		second.start();
		// While this thread holds "user1", the second thread must stay blocked, so the latch is
		// expected to time out after 200 ms.
		assertFalse(done.await(200, TimeUnit.MILLISECONDS));
		assertFalse(entered.get());
		// A different id is not blocked by the lock held on "user1".
		assertTrue(sync.acquire("user2"));
		sync.release("user2");
		sync.release("user1");
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertTrue(entered.get());
		// This reads the private map by reflection to check that entries are removed once no
		// thread holds or waits on the id.
		Field idMap = SyncOnString.class.getDeclaredField("idMap");
		idMap.setAccessible(true);
		assertTrue(((Map<?, ?>) idMap.get(sync)).isEmpty());
	}

	@Test
	void multicastSendsDatagramsToTargets() throws Exception {
		try (DatagramSocket first = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
				DatagramSocket second = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			first.setSoTimeout(2000);
			second.setSoTimeout(2000);
			MulticastService service = new MulticastService();
			service.setDefaultPort(second.getLocalPort());
			service.setRepeatCount(2);
			service.setRepeatDelay(1);
			// The list mixes an explicit port, a port that is not a number and a host with no
			// port. The host with no port is sent to the default port, which is the second socket.
			service.setTargets("127.0.0.1:" + first.getLocalPort() + ",127.0.0.1:bad,127.0.0.1");
			service.send();
			service.close();
			// Each socket is expected to get exactly three one-byte datagrams, and then nothing
			// more within 200 ms.
			for (DatagramSocket socket : new DatagramSocket[] { first, second }) {
				for (int i = 0; i < 3; i++) {
					DatagramPacket packet = new DatagramPacket(new byte[8], 8);
					socket.receive(packet);
					assertEquals(1, packet.getLength());
				}
				socket.setSoTimeout(200);
				assertThrows(SocketTimeoutException.class, () -> socket.receive(new DatagramPacket(new byte[8], 8)));
			}
		}
		// Runs the network package's own main with no arguments, which only has to finish without
		// throwing.
		cz.drabevex.libs.net.Test.main(new String[0]);
	}

	@Test
	void multivalueAndMultilineRoundTrip() throws Exception {
		// These values contain the separator, a space, double quotes, a backslash, an apostrophe
		// and a trailing quote, so make must escape them for parse to return the same list.
		List<String> values = Arrays.asList("plain", "with space", "a,b", "say \"hi\"", "back\\slash", "it's", "5\"");
		String made = Multivalue.make(values, ',');
		assertEquals(values, Multivalue.parse(made, ','));
		// A double-quoted field keeps its space, and backslash-escaped quotes inside it become
		// plain quotes.
		assertEquals(Arrays.asList("alfa", "beta", "gama delta", "\"super\" jmeno"), Multivalue.parse("alfa;beta;\"gama delta\";\"\\\"super\\\" jmeno\"", ';'));
		// Single quotes also protect the separator inside a field.
		assertEquals(Arrays.asList("x;y", "z"), Multivalue.parse("'x;y';z", ';'));

		String text = "line 1\nline \"2\"\r\nC:\\new";
		Properties props = new Properties();
		// The encoded text must survive java.util.Properties loading, giving back the LF, the
		// CRLF, the quotes and the backslash.
		props.load(new StringReader("key=" + Multiline.encode(text)));
		assertEquals(text, props.getProperty("key"));
		assertEquals(text, Multiline.decode(Multiline.encode(text)));

		PushbackInputStream noBOM = new PushbackInputStream(new ByteArrayInputStream("ab".getBytes(StandardCharsets.UTF_8)));
		// With no BOM the call returns false and must push back what it read, so "ab" is still
		// fully readable.
		assertFalse(BOMUtils.skipBOMIfPresetnt(noBOM));
		assertEquals("ab", new String(noBOM.readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void lineParserSplitsLinesAcrossBuffers() {
		LineParser parser = new LineParser(64);
		List<String> lines = new ArrayList<>();
		// The chunks split line endings across buffers: CRLF across two chunks, a bare LF, and a
		// bare CR. The list has no empty line between "fourth" and "x", and the final "x" has no
		// line ending, so it stays pending inside the parser.
		for (String chunk : new String[] { "first\r", "\nsec", "ond\nthird\r", "fourth\n\r", "x" }) {
			ByteBuffer buffer = ByteBuffer.wrap(chunk.getBytes(StandardCharsets.UTF_8));
			while (parser.parse(buffer)) {
				lines.add(parser.getLine());
			}
		}
		assertEquals(Arrays.asList("first", "second", "third", "fourth"), lines);

		ByteBuffer growing = ByteBuffer.allocate(16).put("ab".getBytes(StandardCharsets.UTF_8)).flip();
		// "ab" has no line ending, so no line is ready yet.
		assertFalse(parser.parse(growing));
		growing.compact().put("c\r\n".getBytes(StandardCharsets.UTF_8)).flip();
		assertTrue(parser.parse(growing));
		// The pending "x" from the earlier loop and "ab" from the first call join with "c" into
		// one line.
		assertEquals("xabc", parser.getLine());
	}

	@Test
	void filesDirsAndValueHelpers() throws Exception {
		Path sub = Files.createDirectories(dir.resolve("a/b"));
		Path file = Files.writeString(sub.resolve("c.txt"), "c");
		// The deeper file is older than the top-level one, so the expected result, 2 000 000 000
		// 000 ms, is the newest time found anywhere in the tree.
		Files.setLastModifiedTime(file, FileTime.fromMillis(1_000_000_000_000L));
		Files.setLastModifiedTime(Files.writeString(dir.resolve("d.txt"), "d"), FileTime.fromMillis(2_000_000_000_000L));
		assertEquals(2_000_000_000_000L, DirUtils.findLastChangeInDir(dir.toFile()));
		// Removes "a" even though it still holds "b/c.txt".
		DirUtils.deleteDir(dir.resolve("a"));
		assertFalse(Files.exists(dir.resolve("a")));

		String counter = dir.resolve("counter").toString();
		// The file does not exist yet, so the default value is returned.
		assertEquals(BigInteger.TEN, cz.drabevex.libs.util.Files.load(counter, BigInteger.TEN));
		cz.drabevex.libs.util.Files.save(counter, new BigInteger("123456789abcdef", 16));
		assertEquals(new BigInteger("123456789abcdef", 16), cz.drabevex.libs.util.Files.load(counter, BigInteger.ZERO));
		// The raw file holds the number as lowercase hexadecimal text.
		assertArrayEquals("123456789abcdef".getBytes(StandardCharsets.UTF_8), cz.drabevex.libs.util.Files.load(counter));

		Map<String, Object> values = Map.of("name", "jdoe", "blank", " ", "port", "8080", "bad", "x", "on", true, "list", List.of());
		assertEquals("jdoe", Get.string(values, "name"));
		// A value of only whitespace counts as missing for nonEmptyString.
		assertThrows(ConfigValueMissingException.class, () -> Get.nonEmptyString(values, "blank"));
		assertThrows(ConfigValueMissingException.class, () -> Get.string(values, "missing"));
		// A value that is not a string raises a format error rather than a missing-value error.
		assertThrows(ConfigValueFormatException.class, () -> Get.string(values, "list"));
		assertEquals(8080, Get.integer(values, "port"));
		assertThrows(ConfigValueFormatException.class, () -> Get.integer(values, "bad"));
		assertTrue(Get.bool(values, "on"));

		// The "value" field is taken from a JSON object. A plain string is returned unchanged, an
		// empty id gives 0, and null gives null.
		assertEquals("FULL", EnumValueUtil.parseEnumValue("{\"value\":\"FULL\",\"label\":\"Full\"}"));
		assertEquals("BASIC", EnumValueUtil.parseEnumValue("BASIC"));
		assertEquals(Integer.valueOf(7), EnumValueUtil.parseEnumId("{\"value\":7}"));
		assertEquals(Integer.valueOf(0), EnumValueUtil.parseEnumId(""));
		assertNull(EnumValueUtil.parseEnumValue(null));
	}
}
