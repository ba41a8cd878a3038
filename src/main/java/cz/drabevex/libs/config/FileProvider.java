/*
 * Reports whether a named file exists within a configuration section; FileValue asks it when
 * parsing.
 */
package cz.drabevex.libs.config;

public interface FileProvider {
	
	boolean exists(ConfigSection section, String fileName);
}
