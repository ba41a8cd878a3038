/*
 * Event handler that prints one line to standard output for each license or maintenance problem,
 * naming the file by its absolute path; the valid-license and refresh start and finish callbacks
 * do nothing.
 */
package cz.drabevex.libs.license;

import java.io.File;
import java.util.Date;

public class SimpleLicenseEventHandler implements LicenseServerEventHandler {

	@Override
	public void onLicenseExpired(File licenseFile, Date validUntil, long days) {
		System.out.println("expired: " + licenseFile.getAbsolutePath());
	}

	@Override
	public void onLicenseExpiring(File licenseFile, Date validUntil, long daysRemaining) {
		// Only the two expiring events include their day count in the printed line.
		System.out.println("expiring: " + licenseFile.getAbsolutePath() + " in " + daysRemaining + " day(s)");
	}

	@Override
	public void onLicenseInvalid(File licenseFile) {
		System.out.println("invalid: " + licenseFile.getAbsolutePath());
	}

	@Override
	public void onLicenseValid(File licenseFile) {
	}

	@Override
	public void onMaintenanceExpired(File licenseFile, Date validUntil, long maintenenceDaysAgo) {
		System.out.println("maintenance expired: " + licenseFile.getAbsolutePath());
	}

	@Override
	public void onMaintenanceExpiring(File licenseFile, Date validUntil, long maintenanceDaysRemaining) {
		System.out.println("maintenance expiring: " + licenseFile.getAbsolutePath() + " in " + maintenanceDaysRemaining + " day(s)");
	}

	@Override
	public void onAppNotCoveredByMaintenance(File licenseFile, Date maintenanceUntil) {
		// The Date is printed in its default toString form, not in a localized format.
		System.out.println("this application version is not covered by your maintenance: " + licenseFile.getAbsolutePath() + " valid until " + maintenanceUntil);
	}

	@Override
	public void onLicenseRefreshStart() {
	}

	@Override
	public void onLicenseRefreshFinished() {
	}


}
