/*
 * Resolves a section's display name from its "displayName" value and falls back to the instance ID
 * when that value is missing or blank.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.util.ValueUtil;

public class DefaultNameResolver implements DisplayNameResolver {
	public static final  DefaultNameResolver INSTANCE = new DefaultNameResolver();

	@Override
	public String resolveDisplayName(ConfigSection section) {
		 ConfigValue val = section.getValue("displayName");
		 String displayName  = val!=null?val.getValue():null;
		 return ValueUtil.isNotBlank(displayName) ? displayName : section.getInstanceID();
	}
}
