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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates keystore file and password
 */
public class KeyStoreValidator implements ConfigValidator {
	private static final Logger log = LoggerFactory.getLogger(KeyStoreValidator.class);
	
	/** File key */
	private final String fileKey;
	/** Password key */
	private final String passwordKey;
	private final String basePath;
	private final String altPath;
	private final String type;

	/**
	 * Init keystore validator
	 * @param basePath base path for the keystore file
	 * @param altPath alternative path for the keystore file (if not exists at first path)
	 * @param type type of the keystore as listed in java.security.Security
	 * @param fileKey file key - used also as relative folder name for keystore location
	 * @param passwordKey password relative key
	 */
	public KeyStoreValidator(String basePath, String altPath, String type, String fileKey, String passwordKey) {
		this.basePath = basePath;
		this.altPath = altPath;
		this.type = type;
		this.fileKey = fileKey;
		this.passwordKey = passwordKey;
	}
	

	/**
	 * Init keystore validator
	 * @param basePath base path for the keystore file
	 * @param type type of the keystore as listed in java.security.Security
	 * @param fileKey file key - used also as relative folder name for keystore location
	 * @param passwordKey password relative key
	 */
	public KeyStoreValidator(String basePath, String type, String fileKey, String passwordKey) {
		this.basePath = basePath;
		this.type = type;
		this.fileKey = fileKey;
		this.passwordKey = passwordKey;
		this.altPath = null;
	}

	/**
	 * Validates keystore file and password
	 */
	public boolean validate(Config config, ConfigSection cs, ConfigValues values, Messages msg) {
		boolean ret = false;
		// Shown in error messages when the failure happens before a path is chosen.
		String filePath = "?";
		try {
    		String fileName = values.get(fileKey);
    		String password = values.get(passwordKey);
    		if (password == null) password = "";
    		
    		// Try to use keystore file name from fileKey directory first, then from altPath directory, then from base path
    		if (new File(basePath, fileKey + "/" + fileName).exists()) {
    			filePath = new File(basePath, fileKey + "/" + fileName).getAbsolutePath();
    		} else if ((altPath != null) && (new File(basePath, altPath + "/" + fileName).exists())) {
    			filePath = new File(basePath, altPath + "/" + fileName).getAbsolutePath();
    		} else {
    			// Used even when the file is absent, so a missing file surfaces as
    			// FileNotFoundException below.
    			filePath = new File(basePath, fileName).getAbsolutePath();
    		}

    		// validate keystore
			KeyStore store = KeyStore.getInstance(type);
			try (FileInputStream is = new FileInputStream(filePath)) {
				store.load(is, password.toCharArray());
				// The certificate and the key both come from the first key entry in alias order,
				// and the store password also unlocks the key.
				X509Certificate cert = getKeyEntryCertificate(store);
				if (cert == null) throw new KeyStoreException("Invalid keystore! No suitable certificate and key found!");
				Key key = getKey(store, password.toCharArray());
				if (key == null) throw new KeyStoreException("Invalid keystore! No suitable certificate and key found!");
				// check key size
				int max = javax.crypto.Cipher.getMaxAllowedKeyLength(cert.getSigAlgName());
				log.info("max " + cert.getSigAlgName() +" key size: " + max);
				max = javax.crypto.Cipher.getMaxAllowedKeyLength(cert.getPublicKey().getAlgorithm());
				log.info("max " + cert.getPublicKey().getAlgorithm() +" key size: " + max);
				log.info("store provider: " + store.getProvider().getName());
				max = javax.crypto.Cipher.getMaxAllowedKeyLength("AES");
				log.info("max AES key size: " + max);
				// Below 256 bits for AES means a restricted policy. This only adds a warning, and
				// the store still validates.
				boolean unlimited = (max >= 256);

				if (!unlimited) {
					msg.addWarning(passwordKey, "Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files are not installed. Cryptography is limited. Keystores using password longer than 7 characters will not work.");
				}

			}	
    		ret = true;
    	} catch (ConfigValueException e) {
    		msg.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage());
    	} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException e) {
    		msg.addError(passwordKey, "Error reading keystore file '" + filePath + "' :"+e.getMessage()).t("cfg.err.keystore.read", filePath, e.getMessage());
		} catch (FileNotFoundException e) {
    		// FileNotFoundException is caught ahead of its superclass IOException.
    		msg.addError(fileKey, "File '" + filePath + "' doesn't exist!").t("cfg.err.keystore.missing", filePath);
		} catch (IOException e) {
    		// KeyStore.load reports a wrong store password as an IOException, hence the password
    		// message.
    		msg.addError(passwordKey, "Failed to decrypt private key! Invalid password ?").t("cfg.err.keystore.password").addKey(fileKey);
		}
		return ret;
	}
	
	/**
	 * Get the first X509Certificate from key store entries
	 * @param ks
	 *            keystore
	 * @return X509Certificate
	 * @throws KeyStoreException
	 *             on init error
	 */
	public static X509Certificate getKeyEntryCertificate(final KeyStore ks)
	        throws KeyStoreException {
	    // Returns the certificate of the first key entry, or null when no entry is a key entry.
	    Enumeration<String> aliases = ks.aliases();

	    while (aliases.hasMoreElements()) {
	        String alias = aliases.nextElement();

	        if (ks.isKeyEntry(alias)) {
	            return (X509Certificate) ks.getCertificate(alias);
	        }
	    }
	    
	    return null;
	}

	 /**
	  * Get the key of the first key entry in the key store
	  */
	 public static Key getKey(final KeyStore ks, final char[] password)
	            throws KeyStoreException, UnrecoverableKeyException,
	            NoSuchAlgorithmException {
	        // Uses the store password for the entry as well. Returns null when no entry is a key
	        // entry.
	        Enumeration<String> aliases = ks.aliases();
		
		    while (aliases.hasMoreElements()) {
		        String alias = aliases.nextElement();
	
		        if (ks.isKeyEntry(alias)) {
		        	
		        	return ks.getKey(alias, password);
		        	
		        }
		    }
		    
		    return null;
	 }
}
