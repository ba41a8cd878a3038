/*
 * Turns a relative path into a resolved path string.
 */
package cz.drabevex.libs.app;

public interface FilePathProvider {

	public String getPath(String relativePath);
}
