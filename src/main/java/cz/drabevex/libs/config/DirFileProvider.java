package cz.drabevex.libs.config;

import java.io.File;

/**
 * Default file provider searching file in application base directory under different paths.
 */
public class DirFileProvider implements FileProvider {
	private final String basePath;
	private final String subPath;
	private final String altSubPath;
	private final boolean instanceRelative;

	public DirFileProvider(String basePath) {
		this.basePath = basePath;
		this.subPath = null;
		this.altSubPath = null;
		this.instanceRelative = false;
	}

	public DirFileProvider(String basePath, String subPath, String altSubPath, boolean instanceRelative) {
		this.basePath = basePath;
		this.subPath = subPath;
		this.altSubPath = altSubPath;
		this.instanceRelative = instanceRelative;
	}

	public DirFileProvider(String basePath, String subPath, boolean instanceRelative) {
		this(basePath, subPath, null,instanceRelative);
	}

	/**
	 * Checks locations in order and the first hit wins: subPath, altSubPath, the prefix directory,
	 * then basePath itself. With instanceRelative, the prefix is the section key plus "_". For
	 * example, key "db" with subPath "certs" checks basePath/db_certs/fileName first.
	 */
	@Override
	public boolean exists(ConfigSection cs, String fileName) {
		boolean ret = false;
		String prefix;
		if (instanceRelative) {
			prefix = cs.getKey()+"_";
		} else {
			prefix = "";
		}

		if (subPath != null) { // find in default subdir
			ret = new File(basePath, prefix + subPath + "/" + fileName).exists();
		}

		if (!ret && altSubPath != null) { // find in alternative subdir
			ret = new File(basePath, prefix + altSubPath + "/" + fileName).exists();
		}

		if (!ret) { // find in default base dir
			ret = new File(basePath, prefix + "/" + fileName).exists();
		}

		if (!ret) { // find in app dir
			ret = new File(basePath, fileName).exists();
		}

		return ret;
	}

}
