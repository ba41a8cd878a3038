/*
 * Callbacks that LicenseServer.refresh makes once per scan and once per license file. Start and
 * finished bracket each scan, and finished is called even when the scan throws.
 */
package cz.drabevex.libs.license;

import java.io.File;
import java.util.Date;

public interface LicenseServerEventHandler {
    public void onLicenseRefreshStart();
    public void onLicenseExpiring(File file, Date until, long days);
    public void onLicenseExpired(File file, Date until, long days);
    public void onLicenseInvalid(File file);
    public void onLicenseValid(File file);
    public void onMaintenanceExpired(File file, Date maintenanceUntil, long days);
    public void onMaintenanceExpiring(File file, Date maintenanceUntil, long days);
    public void onAppNotCoveredByMaintenance(File file, Date maintenanceUntil);
    public void onLicenseRefreshFinished();
}
