package cz.drabevex.libs.license;

/**
 * Mutable holder for one public quantity count, starting at zero.
 */
public class LicenseStatus {

    public int quantity = 0;

}
