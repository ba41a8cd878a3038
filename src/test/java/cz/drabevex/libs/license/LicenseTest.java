/*
 * Checks license key handling. It loads a key file whose reg digest does not match, shows how
 * LicenseServer and LicensingMonitor treat a directory of such files, and tests how admin
 * notifications are held back once sent. Admin records each subject and body as one subject|body
 * string instead of sending it. App supplies the fixed name used as the subject prefix. keyFile
 * writes a key file into the temp directory with the given product ID, serial 1, quantity 10 and a
 * constant reg value.
 */
package cz.drabevex.libs.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.drabevex.libs.app.AbstractAdminNotificationService;
import cz.drabevex.libs.app.Application;
import cz.drabevex.libs.freemarker.TemplateService;
import cz.drabevex.libs.registration.Reginfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseTest {

	static class Admin extends AbstractAdminNotificationService {
		final List<String> sent = new ArrayList<>();

		@Override
		public void sendAdminMessage(String subjectText, String bodyText) {
			sent.add(subjectText + "|" + bodyText);
		}
	}

	static class App implements Application {
		public String getName() { return "TestApp"; }
		public String getDescription() { return "test"; }
		public String getVersion() { return "1.0"; }
		public Calendar getMaintenanceDate() { return null; }
		public void licensesUpdated() { }
	}

	@TempDir
	Path dir;

	private Path keyFile(String name, String productID) throws Exception {
		return Files.writeString(dir.resolve(name), "productID=" + productID + "\nserial=1\nquantity=10\nreg=AAAAAAAAAAAAAAAAAAAAAA==\n");
	}

	@Test
	void keyFileWithWrongDigestIsRefused() throws Exception {
		Reginfo reginfo = new Reginfo();
		reginfo.load(keyFile("product.key", "prod").toString());
		assertEquals(10, reginfo.getQuantity());
		// The quantity parses, but check with this secret refuses the constant reg value.
		assertFalse(reginfo.check("server secret"));
	}

	@Test
	void unsignedKeyFilesAreRefusedAndReported() throws Exception {
		// Of these four files, only the two for prod, in either case, are reported below. The
		// other product and the .txt file produce no message.
		keyFile("a.key", "PROD");
		keyFile("b.key", "prod");
		keyFile("other.key", "another");
		keyFile("ignored.txt", "prod");
		Path templates = Files.createDirectories(dir.resolve("templates"));
		LicenseServer server = new LicenseServer("prod", dir.toString());
		server.setKey("server secret");
		Admin admin = new Admin();
		// Constructing the monitor already scans the directory and sends notifications. The
		// templates directory is empty, so the body is the untranslated m:license.invalid string
		// with the absolute path.
		LicensingMonitor monitor = new LicensingMonitor(new App(), server, new TemplateService(TemplateService.createFreemarkerConfig(templates.toString())), admin);

		assertEquals(2, admin.sent.size());
		assertTrue(admin.sent.contains("TestApp: invalid license file|m:license.invalid[\"" + dir.resolve("a.key").toAbsolutePath() + "\"]"), admin.sent.toString());
		// No key is accepted, so nothing remains, no license can be acquired, and the server is
		// not in trial mode either.
		assertEquals(0, server.getLicenseRemaining("quantity"));
		assertEquals(0, monitor.getLicenseQuantity("quantity"));
		assertFalse(server.acquireLicense());
		assertFalse(server.isTrialMode());

		// Once invalidLicense.ftl exists, a second monitor renders it with fileName set to the
		// bare file name, which adds two more messages.
		Files.writeString(templates.resolve("invalidLicense.ftl"), "File ${fileName} is not valid.\n");
		new LicensingMonitor(new App(), server, new TemplateService(TemplateService.createFreemarkerConfig(templates.toString())), admin);
		assertEquals(4, admin.sent.size());
		assertTrue(admin.sent.contains("TestApp: invalid license file|File b.key is not valid."), admin.sent.toString());

		// A server whose refresh always throws, with no template service. LicenseRefreshTask.run
		// must still return normally.
		LicensingMonitor broken = new LicensingMonitor(new App(), new LicenseServer("prod", dir.toString()) {
			@Override
			public void refresh() {
				throw new IllegalStateException("disk gone");
			}
		}, null, admin, false);
		new LicenseRefreshTask(broken).run();
	}

	@Test
	void notificationIsSentOnceUntilCleared() {
		Admin admin = new Admin();
		// A second notification under the same key is dropped until that key is cleared; other
		// keys are counted separately.
		admin.sendAdminNotification("disk", "Disk", "full");
		admin.sendAdminNotification("disk", "Disk", "still full");
		admin.sendAdminNotification("cpu", "CPU", "hot");
		assertEquals(List.of("Disk|full", "CPU|hot"), admin.sent);
		assertTrue(admin.sentAdminNotification("disk"));
		// Clearing disk lets the next disk notification through, as the third entry.
		admin.clearAdminNotification("disk");
		admin.sendAdminNotification("disk", "Disk", "full again");
		assertEquals("Disk|full again", admin.sent.get(2));
	}
}
