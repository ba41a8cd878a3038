/*
 * Keeps per-quantity license counts built from license files and hands units out through acquire
 * and release calls. refresh, also reachable through run, lists the .key files in path and checks
 * each one with the configured key, reporting every outcome to the optional event handler. Expired
 * files and files whose maintenance does not cover the application date are dropped; each serial
 * is counted once and its quantities are summed. updateLicenseCount then swaps in the new totals,
 * keeps already acquired units out of the free pool and sets trial mode from a marker file. All
 * count changes synchronize on the licenses list.
 */
package cz.drabevex.libs.license;

import cz.drabevex.libs.registration.Reginfo;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple class for license management
 *
 */
public class LicenseServer implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(LicenseServer.class);
    private String path;
    /**
     * Holds the licenses counted in the last refresh, one per serial. It is also the monitor that
     * guards licenseCount, licenseRemaining and trialMode changes.
     */
    private final Collection<Reginfo> licenses = new ArrayList<>(1);
    /**
     * Total units per quantity id, where Integer.MAX_VALUE means unlimited. licenseRemaining holds
     * the free part of each total, and every method keeps 0 <= remaining <= total.
     */
    private final Map<String,Integer> licenseCount = new HashMap<>();
    private final Map<String,Integer> licenseRemaining = new HashMap<>();

    private String key = "";

    /**
     * Matches a case-sensitive suffix, so "a.KEY" is skipped.
     */
    FilenameFilter keyFilter = new FilenameFilter() {
        @Override
        public boolean accept(File file, String name) {
            return name.endsWith(".key");
        }
    };
    private LicenseServerEventHandler eventHandler;
    private long expiringDays = 30;
    private boolean trialMode;
    public boolean isTrialMode() {
        return trialMode;
    }

    public long getExpiringDays() {
        return expiringDays;
    }

    public void setExpiringDays(long expiringDays) {
        this.expiringDays = expiringDays;
    }

    /**
     * Quantity ids summed from each license, one counter per id. The productID/path constructor
     * uses the single id "quantity".
     */
    private String quantities[] = null;
    private String customer;
    private String company;
    /**
     * When set, a license whose maintenance does not cover this date is left out of the counts
     * entirely.
     */
    Calendar appMaintenanceDate;
    /**
     * Passed to Reginfo for maintenance checks. When null, maintenance counts as unlimited and no
     * maintenance events fire.
     */
    Calendar defaultMaintenanceEndDate;
    private String productID;


    public LicenseServer(String productID, String path) {
        quantities = new String[]{"quantity"};
        this.productID = productID;
        this.path = path;
    }

    public LicenseServer(String quantities[], String productID, String path){
        this.quantities = quantities;
        this.productID = productID;
        this.path = path;
    }


    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Holds the licenses lock for the whole scan, so acquire and release calls wait for it.
     * onLicenseRefreshFinished fires from the finally block even when the scan throws.
     */
    public void refresh() {
        synchronized (licenses) {
            File licenseDir = new File(path);
            if(eventHandler != null) eventHandler.onLicenseRefreshStart();
            try {
                // Cleared up front; customer, company and the counts are replaced only after the
                // loop, from the locals below.
                licenses.clear();
                Set<String> serials = new HashSet<>(7);
                Map<String,Integer> count = new HashMap<>();
                String registeredTo = "", registeredToCompany = "";
                // listFiles returns null when path is not a readable directory. That case only
                // logs, and updateLicenseCount then runs with no totals, which sets every quantity
                // to zero.
                File licFiles[] = licenseDir.listFiles(keyFilter);
                if (licFiles != null) {
                    for(File file :  licFiles) {
                        Reginfo ri = new Reginfo();
                        boolean notifyAdmin = false;
                        log.debug("found license '" + file.getAbsolutePath() + "'");
                        ri.load(file.getAbsolutePath());
                        if (ri.check(key)) {
                            
                            log.debug("license OK '" + file.getAbsolutePath() + "'");
                            if (log.isTraceEnabled()) log.trace("evt handler: " + eventHandler);

                            long days = ri.getRemainingDays();
                            if (days >= 0) {
                                if (log.isDebugEnabled()) {
                                    if (days == Long.MAX_VALUE)
                                        log.debug("license days remaining: unlimited");
                                    else
                                        log.debug("license days remaining: " + days);
                                }
                                long maintenanceDaysRemaining = Long.MAX_VALUE;
                                if (defaultMaintenanceEndDate != null) {
                                    maintenanceDaysRemaining = ri.getMaintenanceRemainingDays(defaultMaintenanceEndDate);
                                    log.debug("license maintenance remaining: " + maintenanceDaysRemaining);
                                }
                                // Maintenance events do not drop the license from the counts; they
                                // only set notifyAdmin, which suppresses onLicenseValid. For
                                // example, 45 maintenance days left fires onMaintenanceExpiring,
                                // and -3 fires onMaintenanceExpired.
                                if (maintenanceDaysRemaining < 0) {
                                   if(eventHandler != null) {
                                       eventHandler.onMaintenanceExpired(file, ri.getMaintenanceUntil(defaultMaintenanceEndDate), maintenanceDaysRemaining);
                                   }
                                    notifyAdmin = true;
                               } else if (maintenanceDaysRemaining < 60) {
                                   if(eventHandler != null)
                                       eventHandler.onMaintenanceExpiring(file, ri.getMaintenanceUntil(defaultMaintenanceEndDate), maintenanceDaysRemaining);
                                   notifyAdmin = true;
                                }
                                if (appMaintenanceDate != null) {
                                    if (!ri.isAppLicensed(defaultMaintenanceEndDate, appMaintenanceDate)) {
                                        if(eventHandler != null) {
                                           eventHandler.onAppNotCoveredByMaintenance(file, ri.getMaintenanceUntil(defaultMaintenanceEndDate));
                                        }
                                        // Skips counting and the registrant fields for this file,
                                        // although a maintenance event above may already have
                                        // fired for it.
                                        continue;
                                    }
                                }
                                updateLicenseCounts(ri, serials, count);
                                // A duplicate serial still reaches these lines, so the registrant
                                // comes from the last file that gets this far in listFiles order,
                                // and that order is unspecified. registeredTo is overwritten even
                                // with "", while registeredToCompany changes only on a non-empty
                                // company.
                                registeredTo = getRegisteredTo(ri);
                                String company = ri.get("company");
                                if (company != null && !company.isEmpty()) {
                                    registeredToCompany = company;
                                }
                                // With expiringDays 30, a license with 30 days left fires
                                // onLicenseExpiring. One with 31 days left fires onLicenseValid,
                                // unless a maintenance event already fired for it.
                                if (days <= expiringDays) {
                                    if(eventHandler != null) eventHandler.onLicenseExpiring(file,ri.getValidUntil(),days);
                                    notifyAdmin = true;
                                }
                                if (!notifyAdmin)
                                    if (eventHandler != null) eventHandler.onLicenseValid(file);
                            } else {
                                if(eventHandler != null) eventHandler.onLicenseExpired(file,ri.getValidUntil(),days);
                            }
                        } else {
                            // The license file is not valid for this key;
                            // only notify if the product id matches
                           if(productID.equalsIgnoreCase(ri.get("productID")))
                            if(eventHandler != null) eventHandler.onLicenseInvalid(file);
                        }

                    }
                } else {
                    log.info("No license files at '" + licenseDir.getAbsolutePath() + "'");
                }
                customer = registeredTo;
                this.company = registeredToCompany;
                updateLicenseCount(count);
            } finally {
                if(eventHandler != null) eventHandler.onLicenseRefreshFinished();
            }
        }
    }

    /**
     * Falls back from the customer field to company and returns "" rather than null when both are
     * absent or empty.
     */
    private String getRegisteredTo(Reginfo ri) {
        String registeredTo = "";
        registeredTo = ri.get("customer");
        if (registeredTo == null || registeredTo.isEmpty()) {
            registeredTo = ri.get("company");
            if (registeredTo == null || registeredTo.isEmpty()) {
                registeredTo = "";
            }
        }
        return registeredTo;
    }

    /**
     * Also records the license in licenses. Integer.MAX_VALUE is sticky: from a total of 5, adding
     * 10 gives 15, an unlimited license then sets MAX_VALUE, and later licenses leave it there.
     */
    private void updateLicenseCounts(Reginfo ri, Set<String> serials, Map<String,Integer> count) {
        String serial = ri.get("serial");
        // make sure to count every license just once, in case the license occurs multiple times (different files, same serial etc.)
        if (!serials.contains(serial)) {
            serials.add(serial);
            licenses.add(ri);

            for (String quantityId : quantities) {
                int quantity = ri.getQuantity(quantityId);
                Integer quantityCount = getCount(count, quantityId);
                if (quantityCount != Integer.MAX_VALUE) {
                    if (quantity == Integer.MAX_VALUE) {
                        count.put(quantityId, Integer.MAX_VALUE);
                    } else {
                        count.put(quantityId, quantityCount + quantity);
                    }
                }
            }
        }
    }

    private Integer getCount(Map<String, Integer> count, String quantityId) {
        Integer quantityCount = count.get(quantityId);
        if (quantityCount == null) {
            quantityCount = 0;
        }
        return quantityCount;
    }

    /**
     * Swaps in new totals while keeping handed-out units reserved, where acquired is the old count
     * minus the old remaining. With count 10 and remaining 4, 6 units are in use: a new total of 8
     * leaves 2 free, and a new total of 5 clamps to 0. When refresh calls this method it already
     * holds the licenses lock, and Java monitors are reentrant.
     */
    private void updateLicenseCount(Map<String, Integer> count) {
        synchronized (licenses) {
            // adjust the license counts
            boolean licensed = false;
            for (String quantityId : quantities) {
                int acquired = getLicenseCount(quantityId) - getLicenseRemaining(quantityId);
                int licCount = 0;
                Integer value = count.get(quantityId);
                if (value != null) {
                    licCount = value;
                }
                setLicenseCount(quantityId, licCount);
                setLicenseRemaining(quantityId, licCount - acquired);
                if (licCount != 0) {
                    licensed = true;
                }
            }
            // Trial mode turns on only when no quantity is licensed and a "_trial_mode_" file
            // exists in path. Any licensed quantity turns it off and deletes that file.
            if (!licensed) {
                File trialModeFile = new File(path, "_trial_mode_");
                if (trialModeFile.exists()) {
                    log.warn("Running in trial mode!");
                    trialMode = true;
                }
            } else {
                trialMode = false;
                File trialModeFile = new File(path, "_trial_mode_");
                if (trialModeFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    trialModeFile.delete();
                }
            }
        }
    }

    /**
     * Returns 0 for an id that was never set, such as one outside quantities or any id before the
     * first refresh.
     */
    public int getLicenseRemaining(String quantityId) {
        Integer remaining = licenseRemaining.get(quantityId);
        if(remaining != null) return remaining;
        return 0;
    }

    /**
     * True when any loaded license has an entry under that key, whatever its value; the counts are
     * not consulted.
     */
    public boolean has(String quantityId) {
        for (Reginfo ri : licenses) {
            String val = ri.get(quantityId);
            if (val != null) {
                return true;
            }
        }
        return false;
    }

    private void setLicenseRemaining(String quantityId, int value) {
        if (value < 0) {
            value = 0;
        }
        licenseRemaining.put(quantityId,value);
    }

    private int getLicenseCount(String quantityId) {
        Integer count = licenseCount.get(quantityId);
        if(count != null) return count;
        return 0;
    }

    private void setLicenseCount(String quantityId, int value) {
        if (value < 0) {
            value = 0;
        }
        licenseCount.put(quantityId,value);
    }

    /**
     * Uses the id "quantity", matching the default of the productID/path constructor.
     */
    public boolean acquireLicense() {
        return acquireLicense("quantity");
    }

    /**
     * Takes one unit if any remain. In trial mode the call succeeds even when none are left,
     * without going below 0, and it still takes a unit when one is free.
     */
    public boolean acquireLicense(String quantityId) {
        boolean ret = false;
        synchronized (licenses) {
            int remaining = getLicenseRemaining(quantityId);
            if (remaining > 0) {
                setLicenseRemaining(quantityId,remaining - 1);
                ret = true;
            }
            if(trialMode) {
                ret = true;
            }
        }
        return ret;
    }

    public void releaseLicense() {
        releaseLicense("quantity");
    }

    /**
     * Returns one unit but never goes beyond the current total. A release without a matching
     * acquire, or after a refresh lowered the total, is ignored once the pool is full.
     */
    public void releaseLicense(String quantityId) {
        synchronized (licenses) {
            int remaining = getLicenseRemaining(quantityId);
            int count = getLicenseCount(quantityId);
            if (remaining < count) {
                setLicenseRemaining(quantityId,remaining + 1);
            }
        }
    }
    
    /**
     * Resets the free pool to the full total for each configured id, forgetting all outstanding
     * acquires.
     */
    public void releaseAllLicenses() {
        for (String quantityId : quantities) {
            releaseAllLicenses(quantityId);
        }
    }

    public void releaseAllLicenses(String quantityId) {
        synchronized (licenses) {
            int count = getLicenseCount(quantityId);
            setLicenseRemaining(quantityId,count);
        }
    }

    @Override
    public void run() {
        refresh();
    }

    /**
     * The handler may be null; every callback site checks for it.
     */
    public void setNotify(LicenseServerEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }


    /**
     * Null until the first refresh completes, then "" when no counted license names a registrant.
     */
    public String getCustomer() {
        return customer;
    }

    public String getCompany() {
        return company;
    }

    /**
     * Returns the same list that refresh clears and refills in place, not a copy.
     */
    public Collection<Reginfo> getLicenses() {
        return licenses;
    }

    public Calendar getAppMaintenanceDate() {
        return appMaintenanceDate;
    }

    public void setAppMaintenanceDate(Calendar appMaintenanceDate) {
        if (log.isTraceEnabled()) log.trace("app-md: " + DateFormat.getInstance().format(appMaintenanceDate.getTime()));
        this.appMaintenanceDate = appMaintenanceDate;
    }

    public Calendar getDefaultMaintenanceEndDate() {
        return defaultMaintenanceEndDate;
    }

    public void setDefaultMaintenanceEndDate(Calendar defaultMaintenanceEndDate) {
        this.defaultMaintenanceEndDate = defaultMaintenanceEndDate;
    }

    /**
     * Passed to Reginfo.check for every file; files that fail that check are not counted.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }
}
