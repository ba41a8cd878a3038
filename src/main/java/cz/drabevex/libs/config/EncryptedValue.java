/*
 * Holds a string setting whose stored text is a PBE ciphertext: the password variant of set
 * encrypts before storing through the inherited single-argument set, and the password variant of
 * getValue decrypts it. The plain getValue, formatValue and parseValue pass the stored text
 * through unchanged.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.crypto.PBE;

import java.security.GeneralSecurityException;

/**
 * String configuration value which will be stored in the encrypted format.  
 *
 */
public class EncryptedValue extends AbstractValueType<String> {

	public EncryptedValue(String key) {
		super(key);
	}

	public EncryptedValue(String key, String defaultValue) {
		super(key, defaultValue);
	}

	public EncryptedValue(String key, EncryptedValue src) {
		super(key, src);
	}

	@Override
	public String getValue() {
		return value;
	}
	
	@Override
	public String getValue(char[] encryptionPassword) throws GeneralSecurityException {
		// An unset value returns the default as it is, without decryption and without needing a
		// password, so a default must be plain text.
		if (value == null) 
			return getDefaultValue();
		
		if (encryptionPassword == null) {
			throw new GeneralSecurityException("No password specified for encrypted value '"+key+"'!");
		}
		return PBE.decrypt(value, encryptionPassword);
	}

	public static String encrypt(String val, char[] encryptionPassword) throws GeneralSecurityException {
		if (val != null) 
			return PBE.encrypt(val, encryptionPassword);
		return val; // null
	}
	
	@Override
	public void set(String val, char[] encryptionPassword) throws GeneralSecurityException, ConfigValueFormatException {
		set(encrypt(val, encryptionPassword));
	}
	
	@Override
	public ValueType copy(String newKey) {
		return new EncryptedValue(newKey, this);
	}

	@Override
	protected String formatValue(String val) {
		return val;
	}

	@Override
	protected String parseValue(String val) {
		return val;
	}

}
