/*
 * String configuration value whose parse and format steps return the text unchanged, so only the
 * base class's empty-to-null handling applies.
 */
package cz.drabevex.libs.config;

public abstract class AbstractStringValue extends AbstractValueType<String> {
	
	public AbstractStringValue(String key) {
		super(key);
	}
	
	public AbstractStringValue(String key,String defaultValue) {
		super(key,defaultValue);
	}

	public AbstractStringValue(String key,AbstractStringValue src) {
		super(key,src);
	}

	@Override
	protected String formatValue(String val) {
		return val;
	}

	@Override
	protected String parseValue(String val) {
		return val;
	}

}
