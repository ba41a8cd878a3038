/*
 * Reads a string setting that names a file, defaulting to empty. At parse time it rejects the name
 * when the FileProvider reports that the file is absent in the section.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.util.Localized;

import java.util.Properties;

/**
 * String value which contains a filename; the file must exist.
 * 
 * 
 */
public class FileValue extends AbstractStringValue {
	private final FileProvider prov;

	public FileValue(String key, FileProvider prov) {
		super(key, "");
		this.prov = prov;
	}

	public FileValue(String key, FileValue src) {
		super(key, src);
		this.prov = src.prov;
	}

	@Override
	public String parseValue(ConfigSection cs, Properties config, String prefix,
			boolean required) throws ConfigValueMissingException {
		String ret = super.parseValue(cs, config, prefix, required);
		// Empty values skip the existence check, which keeps the setting optional; a missing file
		// raises ConfigValueMissingException with a localized message.
		if ( ! isEmpty(ret) && ! prov.exists(cs, ret))
			throw new ConfigValueMissingException(key, "File '" + ret + "' not found!", Localized.msg("cfg.err.filenotfound",ret));
		return ret;
	}

	@Override
	public ValueType copy(String newKey) {
		return new FileValue(newKey, this);
	}
}
