package cz.drabevex.libs.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cz.drabevex.libs.registration.Reginfo;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReginfoTest {

	@Test
	void keyFileWithWrongDigestIsRefused(@TempDir Path dir) throws Exception {
		Path key = dir.resolve("product.key");
		Files.writeString(key, "product=test\nquantity=10\nreg=AAAAAAAAAAAAAAAAAAAAAA==\n");
		Reginfo reginfo = new Reginfo();
		reginfo.load(key.toString());
		assertEquals(10, reginfo.getQuantity());
		assertFalse(reginfo.check("server secret"));
	}
}
