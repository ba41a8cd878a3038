package cz.drabevex.libs.app;

import java.util.Calendar;

/**
 * Describes the running application: its name, version and an optional maintenance cut-off date.
 */
public interface Application {
	public String getName();
	
	public String getDescription();
	
	public String getVersion();
	
	/**
	 * Returns the date on which the application cannot be used. Returns null if there is
	 * no such date.
	 */
	public Calendar getMaintenanceDate();
	
	/**
	 * Executes all actions needed for proper licensing of the product.
	 */
	public void licensesUpdated();
}
