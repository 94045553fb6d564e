/*
 * Runs its Validators in the order they were added and passes only the first error, or success, to
 * one callback.
 */
package com.beldenia.Vokome;

import java.util.ArrayList;
import java.util.List;

public class ValidatorGroup {
	
	List<Validator> validators;
	boolean hasError;
	String errorStr;

	public ValidatorGroup() {
		this.validators = new ArrayList<Validator>();
		this.hasError = false;
		this.errorStr = "";
	}
	
	public void addValidator(Validator theValidator) {
		this.validators.add(theValidator);
	}
	
	public boolean validate(final OnValidationResult validationResult) {

		// Reset so a failure from an earlier run does not carry over; errorStr is left as it was
		// but is read only when hasError is set.
		this.hasError = false;
		for (Validator validator : this.validators) {
			
			// Each validator's result is captured into the group's fields instead of being
			// forwarded.
			validator.validate(new OnValidationResult() {

				@Override
				public void onValidationError(String message) {
					ValidatorGroup.this.errorStr = message;
					ValidatorGroup.this.hasError = true;
				}

				@Override
				public void onValidationSuccess() {
				}});
			
			// Stops at the first failing validator, so later ones do not run.
			if ( this.hasError == true ) {
				break;
			}
		}
		
		// An empty group always succeeds; unlike Validator.validate, a null callback here throws a
		// NullPointerException.
		if (this.hasError == true) {
			validationResult.onValidationError(this.errorStr);
			return false;
		
		} else {
			validationResult.onValidationSuccess();
			return true;
		}
		
	}
}
