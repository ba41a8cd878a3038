package cz.drabevex.libs.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.bouncycastle.util.Arrays;

public final class BOMUtils {
	
	public static final char UTF8_BOM = '\ufeff';
	private static final byte[] UTF8_BOM_BYTES = new byte[] { (byte) 239, (byte) 187, (byte) 191 };

	public static boolean skipBOMIfPresetnt(InputStream is) throws IOException {
		boolean ret = false;
		if (is.markSupported()) {
			is.mark(4);
			final byte[] start = new byte[3];
			final int rdlen = is.read(start);
			if (rdlen == 3 && Arrays.areEqual(start, UTF8_BOM_BYTES)) {
				ret = true;
			} else {
				is.reset();
			}
		} else if (is instanceof PushbackInputStream) {
			final PushbackInputStream pbs = (PushbackInputStream) is;
			final byte[] start = new byte[3];
			// Byte by byte while they match the BOM, so only bytes read go back and a stream without
			// a BOM needs no more than the default one-byte pushback buffer.
			int rdlen = 0;
			int b;
			while (rdlen < 3 && (b = is.read()) != -1) {
				start[rdlen++] = (byte) b;
				if (start[rdlen - 1] != UTF8_BOM_BYTES[rdlen - 1]) break;
			}
			if (rdlen == 3 && Arrays.areEqual(start, UTF8_BOM_BYTES)) {
				ret = true;
			} else if (rdlen > 0) {
				pbs.unread(start, 0, rdlen);
			}
		}
		return ret;
	}

	private BOMUtils() {
		super();
		throw new AssertionError(); // class shall not be instantiated
	}
}
