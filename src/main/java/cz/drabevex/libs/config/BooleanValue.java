/*
 * Boolean configuration value defaulting to false, parsed with Boolean.parseBoolean after
 * trimming.
 */
package cz.drabevex.libs.config;

public class BooleanValue extends AbstractValueType<Boolean> {

	public BooleanValue(String key) {
		this(key,false);
	}

	public BooleanValue(String key, boolean defaultValue) {
		super(key,Boolean.valueOf(defaultValue));
	}
	
	public BooleanValue(String key,BooleanValue src) {
		super(key, src);
	}

	@Override
	public ValueType copy(String newKey){
		return new BooleanValue(newKey,this);
	}

	public boolean booleanValue(){
		return value != null ? value.booleanValue() : (defaultValue != null ? defaultValue.booleanValue() : false);
	}
	
	@Override
	public String getLocalizedValue(){
		// Produces "m:lbl.true" or "m:lbl.false" from the formatted value.
		return "m:lbl." + getValue();
	}
	
	@Override
	protected String formatValue(Boolean val) {
		// A null value formats as "false".
		return val != null ? Boolean.toString(val.booleanValue()) : Boolean.FALSE.toString();
	}

	@Override
	protected Boolean parseValue(String val) throws ConfigValueFormatException {
		// Case-insensitive: " TRUE " gives true, while any other text such as "yes" gives false.
		return Boolean.parseBoolean(val.trim());
	}
	
}
