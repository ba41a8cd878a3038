/*
 * Turns license server events into administrator notifications for the application. Constructing
 * it registers the instance with the server through setNotify and, by default, triggers a refresh
 * at once. Each problem event builds a model map and renders a named template through the template
 * service. If rendering fails, it falls back to a localized message. It then sends the text under
 * the license file's absolute path as key. A valid license clears the notification for its path, a
 * refresh start clears all of them, and a refresh finish tells the application that licenses were
 * updated; the getters delegate to the server.
 */
package cz.drabevex.libs.license;

import cz.drabevex.libs.app.AdminNotificationService;
import cz.drabevex.libs.app.Application;
import cz.drabevex.libs.app.TemplateService;
import cz.drabevex.libs.util.Localized;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicensingMonitor implements LicenseServerEventHandler {

	static final Logger logger = LoggerFactory.getLogger(LicensingMonitor.class);

	private Application app;

	private LicenseServer licenseServer;
	private TemplateService templateService;
	private AdminNotificationService adminNotificationService;

	/**
	 * Medium date style in the JVM default locale; used only in the fallback messages of
	 * onMaintenanceExpired and onAppNotCoveredByMaintenance, while templates get the raw Date.
	 */
	private DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);

	/**
	 * Delegates to the server; the constructor already passed this instance to setNotify, so it is
	 * the handler set on the server for this refresh.
	 */
	public void refresh() {
		logger.debug("refreshing licenses...");
		this.licenseServer.refresh();
	}

	/**
	 * Same as the full constructor with refresh set to true.
	 */
	public LicensingMonitor(Application app, LicenseServer server, TemplateService templateService, AdminNotificationService adminNotificationService) {
		this(app, server, templateService, adminNotificationService, true);
	}

	public LicensingMonitor(Application app, LicenseServer server, TemplateService templateService, AdminNotificationService adminNotificationService, boolean refresh) {
		this.app = app;
		this.licenseServer = server;
		this.adminNotificationService = adminNotificationService;
		this.templateService = templateService;
		// Registration comes before the optional refresh so the handler is already set when that
		// refresh runs; the template and notification services may be null, and each event method
		// checks them itself.
		server.setNotify(this);
		if (refresh) {
			server.refresh();
		}
	}

	@Override
	public void onLicenseExpired(File licenseFile, Date validUntil, long days) {

		// Without a template service this event produces neither a notification nor a log line,
		// even when a notification service exists.
		if (templateService == null) {
			// skip notification
			return;
		}

		// admin notification
		if (this.adminNotificationService == null) {
			// With no notification service, this warning, logged on every call, is the only trace
			// of the problem.
			logger.warn("expired license: " + licenseFile.getName());
			return;
		}

		// warn just for new item
		if (!adminNotificationService.sentAdminNotification(licenseFile.getAbsolutePath())) {
			// The warning is skipped when a notification was already recorded for this path, but
			// the notification below is still sent either way.
			logger.warn("expired license: " + licenseFile.getName());
		}

		// Template variables: the day count as a long, the expiry Date, the absolute File object
		// rather than a String, and the bare file name.
		HashMap<String, Object> model = new HashMap<>();
		model.put("daysRemaining", days);
		model.put("validUntil", validUntil);
		model.put("filePath", licenseFile.getAbsoluteFile());
		model.put("fileName", licenseFile.getName());

		String body;
		try {
			// trim drops any whitespace the template leaves around the body.
			body = templateService.render("expiredLicense.ftl", model).trim();
		} catch (FileNotFoundException e) {
			// A missing template is logged without a stack trace; both branches fall back to the
			// localized message with the absolute path as its argument.
			logger.debug("failed to load expiredLicense.ftl");
			body = Localized.msg("m:license.expired", licenseFile.getAbsolutePath());
		} catch (Exception e) {
			logger.debug("failed to load expiredLicense.ftl", e);
			body = Localized.msg("m:license.expired", licenseFile.getAbsolutePath());
		}

		String subject = app.getName() + ": license file expired";

		// The absolute path is the notification key, the same one sentAdminNotification checked
		// above and onLicenseValid clears.
		adminNotificationService.sendAdminNotification(licenseFile.getAbsolutePath(), subject, body);

	}

	@Override
	public void onLicenseExpiring(File licenseFile, Date validUntil, long daysRemaining) {

		if (templateService == null) {
			// skip notification
			return;
		}

		// admin notification
		if (this.adminNotificationService == null) {
			logger.warn("license file expiring in " + daysRemaining + " days: " + licenseFile.getName());
			return;
		}

		// warn just for new item
		if (!adminNotificationService.sentAdminNotification(licenseFile.getAbsolutePath())) {
			logger.warn("expiring license: " + licenseFile.getName());
		}

		HashMap<String, Object> model = new HashMap<>();
		model.put("daysRemaining", daysRemaining);
		model.put("validUntil", validUntil);
		model.put("filePath", licenseFile.getAbsoluteFile());
		model.put("fileName", licenseFile.getName());

		String body;
		try {
			body = templateService.render("expiringLicense.ftl", model).trim();
		} catch (Exception e) {
			// Nulling the reference logs a missing template without a stack trace; any other
			// failure keeps its trace in the debug log.
			if (e instanceof FileNotFoundException) {
				e = null;
			}
			logger.debug("failed to load expiringLicense.ftl", e);
			body = Localized.msg("m:license.expiring", licenseFile.getAbsolutePath(), daysRemaining);
		}

		// For 5 days remaining the subject reads "<app name>: license file expiring in 5 day(s)".
		String subject = app.getName() + ": license file expiring in " + daysRemaining + " day(s)";

		adminNotificationService.sendAdminNotification(licenseFile.getAbsolutePath(), subject, body);

	}

	@Override
	public void onLicenseInvalid(File licenseFile) {

		if (templateService == null) {
			// skip notification
			return;
		}

		// admin notification
		if (this.adminNotificationService == null) {
			logger.warn("invalid license: " + licenseFile.getName());
			return;
		}

		// warn just for new item
		if (!adminNotificationService.sentAdminNotification(licenseFile.getAbsolutePath())) {
			logger.warn("invalid license: " + licenseFile.getName());
		}

		// An invalid file has no dates or counts, so the template gets only the path and the name.
		HashMap<String, Object> model = new HashMap<>();
		model.put("filePath", licenseFile.getAbsoluteFile());
		model.put("fileName", licenseFile.getName());

		String body;
		try {
			body = templateService.render("invalidLicense.ftl", model).trim();
		} catch (Exception e) {
			if (e instanceof FileNotFoundException) {
				e = null;
			}
			logger.debug("failed to load invalidLicense.ftl", e);
			body = Localized.msg("m:license.invalid", licenseFile.getAbsolutePath());
		}

		// Unlike the other events, the body is also logged as a warning on every call, whatever
		// the check for a new item returned.
		logger.warn("sending admin notification: " + body);

		String subject = app.getName() + ": invalid license file";

		adminNotificationService.sendAdminNotification(licenseFile.getAbsolutePath(), subject, body);
	}

	@Override
	public void onLicenseValid(File licenseFile) {

		// Only the notification service is checked here, so a missing template service does not
		// stop clearing the entry for this path.
		if (adminNotificationService == null) {
			// skip notification
			return;
		}

		adminNotificationService.clearAdminNotification(licenseFile.getAbsolutePath());

	}

	public LicenseStatus getStatus(String quantityId) {
		// Only the quantity field is set; it holds the server's remaining count for the given id.
		LicenseStatus status = new LicenseStatus();
		status.quantity = licenseServer.getLicenseRemaining(quantityId);
		return status;
	}

	public String getCustomerName() {
		return licenseServer.getCustomer();
	}

	public String getCompanyName() {
		return licenseServer.getCompany();
	}

	/** returns remaining license quantity */
	public int getLicenseQuantity(String qId) {
		return licenseServer.getLicenseRemaining(qId);
	}

	public LicenseServer getLicenseServer() {
		return licenseServer;
	}

	@Override
	public void onMaintenanceExpired(File licenseFile, Date validUntil, long maintenenceDaysAgo) {

		if (templateService == null) {
			// skip notification
			return;
		}

		// admin notification
		if (this.adminNotificationService == null) {
			logger.warn("license maintenance expired " + licenseFile.getName());
			return;
		}

		// warn just for new item
		if (!adminNotificationService.sentAdminNotification(licenseFile.getAbsolutePath())) {
			logger.warn("expired maintenance: " + licenseFile.getName());
		}

		HashMap<String, Object> model = new HashMap<>();
		// Templates read the count under this key as spelled; here it holds the days since
		// maintenance ended, while onMaintenanceExpiring puts days remaining under the same key.
		model.put("mainenanceDaysRemaining", maintenenceDaysAgo);
		model.put("validUntil", validUntil);
		model.put("filePath", licenseFile.getAbsoluteFile());
		model.put("fileName", licenseFile.getName());

		String body;
		try {
			body = templateService.render("expiredMaintenance.ftl", model).trim();
		} catch (Exception e) {
			if (e instanceof FileNotFoundException) {
				e = null;
			}
			logger.debug("failed to load expiredMaintenance.ftl", e);
			// The fallback shows the end date through dateFormat instead of the day count.
			body = Localized.msg("m:license.maintenanceexpired", licenseFile.getAbsolutePath(), dateFormat.format(validUntil));
		}

		String subject = app.getName() + ": license maintenance expired";

		adminNotificationService.sendAdminNotification(licenseFile.getAbsolutePath(), subject, body);

	}

	@Override
	public void onMaintenanceExpiring(File licenseFile, Date validUntil, long maintenanceDaysRemaining) {

		if (templateService == null) {
			// skip notification
			return;
		}

		// admin notification
		if (this.adminNotificationService == null) {
			logger.warn("license maintenance expiring in " + maintenanceDaysRemaining + " days: " + licenseFile.getName());
			return;
		}

		// warn just for new item
		if (!adminNotificationService.sentAdminNotification(licenseFile.getAbsolutePath())) {
			logger.warn("expiring maintenance: " + licenseFile.getName());
		}

		HashMap<String, Object> model = new HashMap<>();
		model.put("mainenanceDaysRemaining", maintenanceDaysRemaining);
		model.put("validUntil", validUntil);
		model.put("filePath", licenseFile.getAbsoluteFile());
		model.put("fileName", licenseFile.getName());

		String body;
		try {
			body = templateService.render("expiringMaintenance.ftl", model).trim();
		} catch (Exception e) {
			if (e instanceof FileNotFoundException) {
				e = null;
			}
			logger.debug("failed to load expiringMaintenance.ftl", e);
			body = Localized.msg("m:license.maintenanceexpiring", licenseFile.getAbsolutePath(), maintenanceDaysRemaining);
		}

		// For 10 days the subject reads "<app name>: license maintenance expiring 10 day(s)".
		String subject = app.getName() + ": license maintenance expiring " + maintenanceDaysRemaining + " day(s)";

		adminNotificationService.sendAdminNotification(licenseFile.getAbsolutePath(), subject, body);

	}

	@Override
	public void onAppNotCoveredByMaintenance(File licenseFile, Date maintenanceUntil) {

		if (templateService == null) {
			// skip notification
			return;
		}

		// admin notification
		if (this.adminNotificationService == null) {
			// This warning names the application and its version rather than the license file.
			logger.warn(app.getName() + " " + app.getVersion() + " not covered by your maintenance");
			return;
		}

		// warn just for new item
		if (!adminNotificationService.sentAdminNotification(licenseFile.getAbsolutePath())) {
			logger.warn("expired maintenance: " + licenseFile.getName());
		}

		HashMap<String, Object> model = new HashMap<>();
		// The maintenance end date goes under the same validUntil key the other templates use.
		model.put("validUntil", maintenanceUntil);
		model.put("filePath", licenseFile.getAbsoluteFile());
		model.put("fileName", licenseFile.getName());

		String body;
		try {
			body = templateService.render("appNotCoveredByMaintenance.ftl", model).trim();
		} catch (Exception e) {
			if (e instanceof FileNotFoundException) {
				e = null;
			}
			logger.debug("failed to load appNotCoveredByMaintenance.ftl", e);
			// Fallback arguments, in order: app name, app version, absolute path, formatted
			// maintenance end date.
			body = Localized.msg("m:license.maintenancenotvalid", app.getName(), app.getVersion(), licenseFile.getAbsolutePath(), dateFormat.format(maintenanceUntil));
		}

		// The subject equals the one for expired maintenance, so only the body tells the two cases
		// apart.
		String subject = app.getName() + ": license maintenance expired";

		adminNotificationService.sendAdminNotification(licenseFile.getAbsolutePath(), subject, body);

	}

	@Override
	public void onLicenseRefreshStart() {
		// Clears all notifications when a refresh begins, before that refresh reports any file;
		// skipped when no notification service is set.
		if (this.adminNotificationService != null) {
			this.adminNotificationService.clearAdminNotifications();
		}
	}

	@Override
	public void onLicenseRefreshFinished() {
		// app is used here and in every subject line without a null check, unlike the two
		// services.
		this.app.licensesUpdated();
	}

}
