/*
 * Timer task that calls refresh on the given monitor each time it runs and logs and swallows any
 * exception. An exception escaping a TimerTask stops its Timer and cancels all later runs.
 */
package cz.drabevex.libs.license;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseRefreshTask extends TimerTask {
    private final static Logger log = LoggerFactory.getLogger(LicenseRefreshTask.class);

    private final LicensingMonitor licMon;

    public LicenseRefreshTask(LicensingMonitor licMon) {
        this.licMon = licMon;
    }

    @Override
    public void run() {
        try {
            licMon.refresh();
        } catch (Exception e) {
            log.error("error refreshing licenses", e);
        }
    }
}
