package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validator kontrolujici jestli je zadan valid klic ve storu
 * 
 */
public class KeyStoreValidator implements ConfigValidator {

  /**
   * Logs the cipher limits found during validation, for diagnosis only.
   */
  private static final Logger log = LoggerFactory.getLogger(KeyStoreValidator.class);

  private final String fileKey;

  private final String passwordKey;

  private final String basePath;

  private final String altPath;

  private final String type;

  /**
   * Without altPath, only the fileKey subdirectory and basePath itself are searched.
   */
  public KeyStoreValidator(String basePath, String type, String fileKey, String passwordKey) {
    this.basePath = basePath;
    this.type     = type;
    this.fileKey  = fileKey;
    this.passwordKey = passwordKey;
    this.altPath = null;
  }

  public KeyStoreValidator(String basePath, String altPath, String type, String fileKey, String passwordKey) {
    this.basePath = basePath;
    this.altPath = altPath;
    this.type     = type;
    this.fileKey  = fileKey;
    this.passwordKey = passwordKey;
  }

  @Override
  public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
    boolean ret = false;
    // Starts as "?" so error messages still show a path if reading the config values fails before
    // the file is resolved.
    String filePath = "?";
    try {
      String fileName = values.get(fileKey);
      String password = values.get(passwordKey);
      // A missing password is treated as empty so the store can still be opened and toCharArray
      // has a value.
      if (password == null) {
        password = "";
      }
      // Lookup order is basePath/<fileKey>/<name>, then basePath/<altPath>/<name>, then
      // basePath/<name>. The subdirectory is named after the config key, not its value. The last
      // path is used even when it does not exist, so that missing-file errors report it.
      if (new File(basePath, fileKey+ "/" + fileName).exists()) {
        filePath = new File(basePath, fileKey+ "/" + fileName).getAbsolutePath();
      } else if (altPath != null && new File(basePath, altPath+ "/" + fileName).exists()) {
        filePath = new File(basePath, altPath+ "/" + fileName).getAbsolutePath();
      } else {
        filePath = new File(basePath, fileName).getAbsolutePath();
      }
      KeyStore store = KeyStore.getInstance(type);

      try (FileInputStream is = new FileInputStream(filePath)) {
        store.load(is, password.toCharArray());
        X509Certificate cert = getKeyEntryCertificate(store);
        if (cert == null) {
          throw new KeyStoreException("Invalid keystore! No suitable certificate and key found!");
        }
        Key key = getKey(store, password.toCharArray());
        if (key == null) {
          throw new KeyStoreException("Invalid keystore! No suitable certificate and key found!");
        }
        // These limits are only logged. Only the AES limit below affects the result.
        int max = Cipher.getMaxAllowedKeyLength(cert.getSigAlgName());
        log.info("max " + cert.getSigAlgName() + " key size: " + max);
        max = Cipher.getMaxAllowedKeyLength(cert.getPublicKey().getAlgorithm());
        log.info("max " + cert.getPublicKey().getAlgorithm() + " key size: " + max);
        log.info("store provider: " + store.getProvider().getName());
        max = Cipher.getMaxAllowedKeyLength("AES");
        log.info("max AES key size: " + max);
        // Below 256 bits only a warning is added. Validation still succeeds.
        boolean unlimited = max >= 256;
        if (!unlimited) {
          msg.addWarning(passwordKey, "Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files are not installed. Cryptography is limited. Keystores using password longer than 7 characters will not work.");
        }
      }
      ret = true;
    } catch (ConfigValueException e) {
      msg.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage());
    } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException e) {
      msg.addError(passwordKey, "Error reading keystore file '" + filePath + "' :" + e.getMessage()).t("cfg.err.keystore.read", filePath, e.getMessage());
    } catch (FileNotFoundException e) {
      msg.addError(fileKey, "File '" + filePath + "' doesn't exist!").t("cfg.err.keystore.missing", filePath);
    } catch (IOException e) {
      // KeyStore.load signals a wrong store password with an IOException, so it is reported
      // against the password.
      msg.addError(passwordKey, "Failed to decrypt private key! Invalid password ?").t("cfg.err.keystore.password").addKey(fileKey);
    }
    return ret;
  }

  /**
   * Vrati certifikat odpovidajici prvnimu nalezenemu KeyEntry ve storei
   * 
   * @param ks
   *          Implementace KeyStore
   * @return Instance tridy X509Certificate
   * @throws KeyStoreException
   */
  public static X509Certificate getKeyEntryCertificate(KeyStore ks) throws KeyStoreException {
    // Returns the certificate of the first key entry in aliases() order, or null when the store
    // holds only certificates.
    X509Certificate cert;
    Enumeration<String> e = ks.aliases();
    String alias;
    while (e.hasMoreElements()) {
      alias = (String) e.nextElement();
      if (ks.isKeyEntry(alias)) {
        cert = (X509Certificate) ks.getCertificate(alias);
        return cert;
      }
    }
    return null;
  }

  /**
   * Scans aliases the same way as getKeyEntryCertificate and reads the key with the store
   * password. Returns null when there is no key entry.
   */
  public static Key getKey(KeyStore ks, char[] password) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
    Enumeration<String> e = ks.aliases();
    String alias;
    while (e.hasMoreElements()) {
      alias = (String) e.nextElement();
      if (ks.isKeyEntry(alias)) {
        return ks.getKey(alias, password);
      }
    }
    return null;
  }

}
