/*
 * Saves and loads raw bytes at a path, and BigIntegers as lowercase hexadecimal text in UTF-8.
 */
package cz.drabevex.libs.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

public final class Files {

	public static void save(String fileName, BigInteger val) throws IOException {
		// For example 255 is written as "ff" and -255 as "-ff".
		save(fileName, val.toString(16).getBytes(StandardCharsets.UTF_8));
	}

	public static BigInteger load(String fileName, BigInteger defaultVal) throws IOException {
		// A missing file yields the default; an existing file must hold valid hex, so an empty
		// file throws NumberFormatException.
		if (!java.nio.file.Files.exists(Paths.get(fileName))) {
			return defaultVal;
		}
		final byte[] data = load(fileName);
		BigInteger ret;
		if (data != null) {
			ret = new BigInteger(new String(data, StandardCharsets.UTF_8), 16);
		} else {
			ret = defaultVal;
		}
		return ret;
	}

	public static void save(String fileName, byte[] val) throws IOException {
		// With no open options the file is created or truncated.
		java.nio.file.Files.write(Paths.get(fileName), val);
	}

	public static byte[] load(String fileName) throws IOException {
		return java.nio.file.Files.readAllBytes(Paths.get(fileName));
	}

	private Files() {
		super();
		throw new AssertionError(); // class shall not be instantiated
	}
}
