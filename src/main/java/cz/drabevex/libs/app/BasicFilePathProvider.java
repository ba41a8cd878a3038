/*
 * Resolves relative paths against a fixed base directory and returns them as absolute path
 * strings.
 */
package cz.drabevex.libs.app;

import java.io.File;

public class BasicFilePathProvider implements FilePathProvider {

	private final String basePath;
	
	public BasicFilePathProvider(String basePath) {
		this.basePath = basePath;
	}
	
	@Override
	public String getPath(String relativePath) {
		File path = new File(basePath, relativePath);
		return path.getAbsolutePath();
	}

	
}
