/*
 * Holds registration data read from a properties file and checks its signature, dates and quantity
 * limits. load replaces the property set from a file. check recomputes an MD5 digest over every
 * other property, sorted by key, plus a caller-supplied secret, and compares its Base64 form with
 * the stored "reg" value, so a call to set after load changes what check sees. The date getters
 * parse "validUntil" and "maintenanceUntil" with the shared day/month/year format and turn them
 * into whole-day counts against the current GMT time. isAppLicensed compares an application's
 * maintenance date with the maintenance end plus a grace period.
 */
package cz.drabevex.libs.registration;

import cz.drabevex.libs.util.Base64;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Reginfo {

    /**
     * Days added after the maintenance end before isAppLicensed refuses an application date.
     */
    private final static int MAINTENANCE_GRACE_DAYS = 3;
    private static Logger log = LoggerFactory.getLogger("Reginfo");

    /**
     * Sentinels: getRemainingDays returns Long.MAX_VALUE when no expiry is set, and the quantity
     * getters return Integer.MAX_VALUE for "unlimited".
     */
    public final static long VALID_FOREVER_DAYS = Long.MAX_VALUE;
    public final static int QUNATITY_UNLIMITED = Integer.MAX_VALUE;

    protected Properties properties = new Properties();
    /**
     * Stays empty until a load succeeds; a later failed load keeps the previous name.
     */
    protected String fileName = "";

    /**
     * Every date parse here uses this pattern, and so does the log output in isAppLicensed, so
     * changing it changes how stored dates are read.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Changes only the in-memory set; changing any key other than "reg" changes the digest that a
     * later check computes.
     */
    public void set(String property, String value) {
        properties.setProperty(property, value);
    }

    public void load(String regFileName) {
        // Cleared before reading, so a missing or unreadable file leaves no properties rather than
        // the old ones; failures are logged only at debug level.
        properties.clear();
        try (FileInputStream fis = new FileInputStream(regFileName)) {
            properties.load(fis);
            this.fileName = regFileName;
        }
        catch (FileNotFoundException e) {
            log.debug("Failed to load key file " + regFileName + "! (file not found)");
        }
        catch (IOException e) {
            log.debug("Failed to load key file " + regFileName + "! (i/o error)");
        }
    }

    /**
     * True only when the stored "reg" value equals the digest of the other properties plus
     * regSecret; a missing "reg" entry, a missing algorithm or a missing encoding gives false.
     */
    public boolean check(String regSecret) {
        boolean ret = false;
        try {
            String fileDigest = properties.getProperty("reg");
            String digest = computeDigest(regSecret);

            ret = digest.equals(fileDigest);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Keys are sorted so the result doesn't depend on the hash order inside Properties. Each entry
     * is fed as "key=value" UTF-8 bytes with no separator, then the secret, and the MD5 result is
     * Base64 encoded; for b=2 and a=1 the input is "a=1", "b=2", then the secret.
     */
    private String computeDigest(String regSecret) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest messageDigest = MessageDigest.getInstance("md5");
        Enumeration<String> names = (Enumeration<String>) properties.propertyNames();
        List<String> keys = Collections.list(names);
        Collections.sort(keys);

        for (String key : keys) {
            if (!key.equals("reg")) {
                String line = key + "=" + properties.getProperty(key);
                messageDigest.update(line.getBytes("utf-8"));
            }
        }

        messageDigest.update(regSecret.getBytes("utf-8"));
        byte[] md5 = messageDigest.digest();
        return Base64.encodeBytes(md5);
    }

    public String get(String property) {
        return properties.getProperty(property);
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * An absent "quantity" gives 0, and "unlimited" in any letter case gives QUNATITY_UNLIMITED;
     * text that isn't an int, including numbers beyond int range, also gives 0.
     */
    public int getQuantity() {
        int quantity = 0;
        try {
            String quantityStr = properties.getProperty("quantity", "0");
            if (quantityStr.equalsIgnoreCase("unlimited")) {
                quantity = QUNATITY_UNLIMITED;
            } else {
                quantity = Integer.parseInt(quantityStr);
            }
        }
        catch (NumberFormatException e) {
            // do nothing
        }
        return quantity;
    }

    /**
     * Parses the same way as getQuantity(), but reads the property named by id.
     */
    public int getQuantity(String id) {
        int quantity = 0;
        try {
            String quantityStr = properties.getProperty(id, "0");
            if (quantityStr.equalsIgnoreCase("unlimited")) {
                quantity = QUNATITY_UNLIMITED;
            } else {
                quantity = Integer.parseInt(quantityStr);
            }
        }
        catch (NumberFormatException e) {
            // do nothing
        }
        return quantity;
    }

    public long getRemainingDays() {
        long remainingDays = 0;
        String validUntil = get("validUntil");
        // A missing value or "0" means the registration never expires.
        if (validUntil == null || validUntil.equals("0")) {
            // Unlimited
            remainingDays = VALID_FOREVER_DAYS;
        } else {
            try {
                Date validUntilDate = dateFormat.parse(validUntil);
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                Calendar licCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

                cal.clear(Calendar.HOUR);
                cal.clear(Calendar.MINUTE);
                cal.clear(Calendar.SECOND);
                cal.clear(Calendar.MILLISECOND);

                licCal.setTime(validUntilDate);

                // Adding one day minus 1 ms before the integer division rounds positive gaps up: a
                // gap of 1 ms or of exactly one day gives 1, one day plus 1 ms gives 2, and a zero
                // gap gives 0.
                remainingDays = (licCal.getTimeInMillis() + (24 * 60 * 60 * 1000) - 1 - cal.getTimeInMillis()) / (24 * 60 * 60 * 1000);
            }
            catch (ParseException e) {
                // An unparseable date gives -1, which can't be mistaken for VALID_FOREVER_DAYS.
                remainingDays = -1;
            }
        }
        return remainingDays;
    }

    public Date getValidUntil() {
        String validUntil = get("validUntil");
        Date validUntilDate;
        try {
            validUntilDate = dateFormat.parse(validUntil);
        } catch (ParseException e) {
            // An unparseable value becomes the epoch rather than an exception.
            validUntilDate = new Date(0);
        }
        return validUntilDate;
    }

    public Date getMaintenanceUntil(Calendar defaultMaintenanceEndDate) {
        String maintenanceUntil = get("maintenanceUntil");
        Date maintenanceUntilDate;
        // Absent or "0" uses the caller's default; an unparseable value gives the epoch, which
        // getMaintenanceRemainingDays then counts as long past.
        if (maintenanceUntil == null || maintenanceUntil.equals("0")) {
            // if maintenance end date in reg info is not set, use default MaintenanceEndDate
            maintenanceUntilDate = (Date) defaultMaintenanceEndDate.getTime();
        } else {
            try {
                maintenanceUntilDate = dateFormat.parse(maintenanceUntil);
            } catch (ParseException e) {
                maintenanceUntilDate = new Date(0);
            }
        }
        return maintenanceUntilDate;
    }

    public String getFileName() {
        return fileName;
    }

    public long getMaintenanceRemainingDays(Calendar defaultMaintenanceEndDate) {
        long remainingDays = 0;
        Date maintenanceUntilDate = getMaintenanceUntil(defaultMaintenanceEndDate);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Calendar licCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        cal.clear(Calendar.HOUR);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        licCal.setTime(maintenanceUntilDate);
        // Rounds the same way as getRemainingDays, with the arithmetic kept in long.
        remainingDays = (licCal.getTimeInMillis() + ((long) 24 * 60 * 60 * 1000) - 1 - cal.getTimeInMillis()) / ((long) 24 * 60 * 60 * 1000);
        return remainingDays;
    }

    public boolean isAppLicensed(Calendar defaultMaintenanceEndDate, Calendar appMaintenanceDate) {
        // No application maintenance date means no restriction.
        if (appMaintenanceDate == null) {
            return true;
        } else {
            Calendar maintenanceUntil = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            maintenanceUntil.setTime(getMaintenanceUntil(defaultMaintenanceEndDate));
            // The logged comparison is made before the grace days are added, so it can show false
            // while the method returns true.
            log.debug("maintenance until : " + dateFormat.format(maintenanceUntil.getTime()) + " app maintenanceDate : " + dateFormat.format(appMaintenanceDate.getTime()) + " " + appMaintenanceDate.before(maintenanceUntil));
            maintenanceUntil.add(Calendar.DATE, MAINTENANCE_GRACE_DAYS); // add grace days
            // The comparison is strict: an application date equal to the maintenance end plus
            // three days, to the millisecond, is refused.
            return appMaintenanceDate.before(maintenanceUntil);
        }
    }

}
