/*
 * Checks one value against rules set beforehand and reports the first failure, or success, through
 * an OnValidationResult callback. The value and its field name are fixed in the constructor.
 * between, lessThan, greaterThan, canBeNull, regExMatch and hasToMatch only store settings, so
 * they must be called before validate. validate runs its checks in a fixed order (null, then
 * length or numeric range, then regular expression, then exact text) and stops at the first that
 * fails. Null and range errors are built from string resources with the field name inserted; regex
 * and match failures pass the caller's own message.
 */
package com.beldenia.Vokome;

public class Validator {
	
	/**
	 * Only String and Integer values get range checks; a value of any other type is checked only
	 * for null.
	 */
	Object forObject;
	String fieldName;
	int max;
	int min;
    
	/**
	 * Once set, these flags are never cleared, so calls add up: lessThan(10) followed by
	 * greaterThan(2) behaves like between(2, 10) and reports the between message.
	 */
	boolean hasMax;
	boolean hasMin;
	
	String regularExpression;
	String regularExpressionErrorMessage;
	/**
	 * Defaults to false, so a null value fails unless canBeNull(true) was called.
	 */
	boolean isNullable;
	
	String match;
	String matchError;
	
	public Validator(Object object, String fieldName) {
		this.forObject = object;
		this.fieldName = fieldName;
	}
	
	/**
	 * Both bounds are inclusive: between(3, 8) accepts lengths or values 3 through 8.
	 */
	public void between(int min, int max) {
		this.max = max;
		this.min = min;
		this.hasMax = true;
		this.hasMin = true;
	}
	
	/**
	 * A value equal to max passes: lessThan(5) accepts 5 and rejects 6.
	 */
	public void lessThan(int max) {
		this.max = max;
		this.hasMax = true;
	}
	
	public void greaterThan(int min) {
		this.min = min;
		this.hasMin = true;
	}
	
	public void canBeNull(boolean isNullable) {
		this.isNullable = isNullable;
	}
	
	public void regExMatch(String regEx, String errorMessage) {
		this.regularExpression = regEx;
		this.regularExpressionErrorMessage = errorMessage;
	}
	
	public void hasToMatch(String txt, String errorMessage) {
		this.match = txt;
		this.matchError = errorMessage;
	}
	
	public boolean validate(OnValidationResult onValidationResult) {
		
		// With a null callback no check runs and the result is false.
		if (onValidationResult != null) {
			
			if ( (!this.isNullable) && (this.forObject == null) ) {
				String errorStr = String.format(MyApp.getMyAppContext().getString(R.string.field_cannot_be_null), this.fieldName);
				onValidationResult.onValidationError(errorStr);
				return false;
			}

			// For Strings the bounds limit the length; for Integers they limit the value itself.
			if ( this.forObject instanceof String) {
				
				String objAsString = (String) this.forObject;
				int len = objAsString.length();
				
				if ( (this.hasMax == true) && (this.hasMin == true) ) {
					if ( (len > this.max) || (len < this.min) ) {
						String errorStr = String.format(MyApp.getMyAppContext().getString(R.string.field_length_between), 
								this.fieldName, this.min, this.max);
						onValidationResult.onValidationError(errorStr);
						return false;
					}
					
				} else if ( this.hasMax == true ) {
					if ( len > this.max ) {
						String errorStr = String.format(MyApp.getMyAppContext().getString(R.string.field_length_less), 
								this.fieldName, this.max);
						onValidationResult.onValidationError(errorStr);
						return false;
					}
				} else if ( this.hasMin == true ) {
					if ( len < this.min ) {
						String errorStr = String.format(MyApp.getMyAppContext().getString(R.string.field_length_greater), 
								this.fieldName, this.min);
						onValidationResult.onValidationError(errorStr);
						return false;
					}
				}
			
			} else if ( this.forObject instanceof Integer) {

				Integer forObjAsInteger = (Integer) this.forObject;
				
				if ( (this.hasMax == true) && (this.hasMin == true) ) {
					if ( (forObjAsInteger > this.max) || (forObjAsInteger < this.min) ) {
						String errorStr = String.format(MyApp.getMyAppContext().getString(R.string.field_between), 
								this.fieldName, this.min, this.max);
						onValidationResult.onValidationError(errorStr);
						return false;
					}
				} else if ( this.hasMax == true ) {
					if (forObjAsInteger > this.max) {
						String errorStr = String.format(MyApp.getMyAppContext().getString(R.string.field_less), 
								this.fieldName, this.max);
						onValidationResult.onValidationError(errorStr);
						return false;
					}
				} else if ( this.hasMin == true ) {
					if (forObjAsInteger < this.min) {
						String errorStr = String.format(MyApp.getMyAppContext().getString(R.string.field_greater), 
								this.fieldName, this.min);
						onValidationResult.onValidationError(errorStr);
						return false;
					}
				}
			}
			
			// String.matches must match the whole string, so the expression \d+ rejects "12a" even
			// though it contains digits.
			if ( ( this.regularExpression != null ) && ( this.forObject instanceof String ) ) {
				String str = (String)this.forObject;
				if ( str.matches(this.regularExpression) == false ) {
					onValidationResult.onValidationError(this.regularExpressionErrorMessage);
					return false;
				}
			}
			
			if ( ( this.match != null ) && ( this.forObject instanceof String ) ) {
				String str = (String)this.forObject;
				// compareTo returns zero only for identical text, so the check is case-sensitive:
				// "abc" fails against "ABC".
				if ( str.compareTo(this.match) != 0 ) {
					onValidationResult.onValidationError(this.matchError);
					return false;
				}
			}
			
			// Also reached for a null value allowed by canBeNull(true), because neither instanceof
			// branch applies to null.
			onValidationResult.onValidationSuccess();
			return true;
		}
		
		return false;
	}
}
