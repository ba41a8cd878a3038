/*
 * Wraps another validator and invokes it only when a Condition on the config values matches;
 * otherwise the values count as valid. Ready-made conditions compare one key's value to a string,
 * number or boolean, and each of them also accepts values stored as text.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

public class ConfigConditionValidator implements ConfigValidator {

	private final ConfigValidator next;
	private final Condition cond;
	/**
	 * When true, next runs if the condition holds; negate flips this so next runs only if the
	 * condition fails.
	 */
	private boolean acceptResult = true;

	public ConfigConditionValidator(Condition cond, ConfigValidator next) {
		this.cond = cond;
		this.next = next;
	}

	public ConfigConditionValidator(String key, String value, ConfigValidator next) {
		cond = new EqualToStringCondition(key, value);
		this.next = next;
	}

	public ConfigConditionValidator(String key, Number value, ConfigValidator next) {
		cond = new EqualToNumberCondition(key, value);
		this.next = next;
	}

	public ConfigConditionValidator(String key, boolean value, ConfigValidator next) {
		cond = new EqualToBooleanCondition(key, value);
		this.next = next;
	}

	public ConfigConditionValidator negate(){
		acceptResult = false;
		return this;
	}
	
	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		if (acceptResult == cond.test(values)) {
			return next.validate(config, section, values, msg);
		} else {
			return true;	// no validation means valid
		}
	}

	/**
	 * Decides from the values whether the wrapped validator applies.
	 */
	public interface Condition {
		boolean test(ConfigValues values);
	}

	/**
	 * Test a property against a possibly null value. Subclasses can customize
	 * the comparison logic.
	 */
	public static class EqualToCondition<V> implements ConfigConditionValidator.Condition {

		protected final String key;
		protected final V value;

		public EqualToCondition(String key, V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public boolean test(ConfigValues values) {
			Object testValue = values.getValue(key);
			// A null expected value means the test checks that the stored value is empty.
			if (value == null) {
				return isEmpty(testValue);
			} else {
				return equalTo(testValue);
			}
		}

		protected boolean equalTo(Object testValue) {
			return value.equals(testValue);
		}

		protected boolean isEmpty(Object testValue) {
			return testValue == null;
		}

	}

	/**
	 * Test a property against a string value.
	 */
	public static class EqualToStringCondition extends EqualToCondition<CharSequence> {

		public EqualToStringCondition(String key, CharSequence value) {
			super(key, value);
		}

		@Override
		protected boolean isEmpty(Object testValue) {
			// Empty text such as "" also counts as empty, not only null.
			if (testValue instanceof CharSequence) {
				return ((CharSequence) testValue).length() == 0;
			}
			return testValue == null;
		}

	}

	/**
	 * Test a property against a numeric value.
	 */
	public static class EqualToNumberCondition extends EqualToCondition<Number> {

		public EqualToNumberCondition(String key, Number value) {
			super(key, value);
		}

		@Override
		protected boolean isEmpty(Object testValue) {
			if (testValue instanceof Number) {
				// intValue truncates, so 0.5 counts as empty; text is parsed as a whole number,
				// and text such as "abc" is not empty.
				return ((Number) testValue).intValue() == 0;
			}
			if (testValue instanceof String) {
				try {
					return (Long.parseLong((String) testValue)) == 0;
				} catch (NumberFormatException ex) {
					return false;
				}
			}
			return testValue == null;
		}

		@Override
		protected boolean equalTo(Object testValue) {
			if (testValue instanceof String) {
				try {
					// Text is compared numerically, so "5" matches 5; other objects go through
					// equals, which for boxed numbers also requires the same type, so Integer 5
					// does not equal Long 5.
					return (Long.parseLong((String) testValue)) == value.longValue();
				} catch (NumberFormatException ex) {
					return false;
				}
			}
			return super.equalTo(testValue);
		}

	}

	/**
	 * Test a property against a {@link Boolean} value.
	 */
	public static class EqualToBooleanCondition extends EqualToCondition<Boolean> {

		public EqualToBooleanCondition(String key, boolean value) {
			super(key, value);
		}

		@Override
		public boolean test(ConfigValues values) {
			// Accepts a Boolean, text read by Boolean.parseBoolean, and numbers, where nonzero
			// means true; anything else, null included, fails the test, so a negated validator
			// then runs next.
			Object testValue = values.getValue(key);
			final boolean boolValue;
			if (testValue instanceof Boolean) {
				boolValue = ((Boolean) testValue).booleanValue();
			} else if (testValue instanceof String) {
				boolValue = Boolean.parseBoolean((String) testValue);
			} else if (testValue instanceof Number) {
				boolValue = ((Number) testValue).intValue() != 0;
			} else {
				return false;
			}
			return boolValue == value;
		}
	}
}
