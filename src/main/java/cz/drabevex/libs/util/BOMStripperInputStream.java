package cz.drabevex.libs.util;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that skips a leading UTF-8 BOM of the stream it reads.
 */
public class BOMStripperInputStream extends FilterInputStream {

	public BOMStripperInputStream(InputStream in) throws IOException {
		super(new BufferedInputStream(in));
		BOMUtils.skipBOMIfPresetnt(this.in);
	}
}
