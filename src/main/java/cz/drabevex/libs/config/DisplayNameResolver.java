/*
 * Strategy that turns a configuration section into a human-readable name.
 */
package cz.drabevex.libs.config;

public interface DisplayNameResolver {
	public String resolveDisplayName(ConfigSection section);
}
