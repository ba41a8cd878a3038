/*
 * Blocks removing a configuration section while the Config reports the section's key as
 * referenced. It throws an error whose message key is built from the section's source template
 * key.
 */
package cz.drabevex.libs.config;

/**
 * Prevents removing configuration template instance which is still referenced. 
 * 
 */
public class InstanceReferenceValidator implements ConfigRemoveValidator {
	public final static ConfigRemoveValidator INSTANCE = new InstanceReferenceValidator();
	
	
	@Override
	public void validate(Config config, ConfigSection section)
			throws ConfigInvalidException {
		if (config.isReferenced(section.getKey())) 
			throw new ConfigInvalidException("m:cfg.err.section."+section.getSrcTemplate().getKey()+".inuse");
	}

}
