/*
 * Runs a list of validators in the order they were added and sends one result to one callback: the
 * first error message, or a single success when all pass.
 */
package com.beldenia.admsipphone;

import java.util.ArrayList;
import java.util.List;

public class ValidatorGroup {
    List<Validator> validators = new ArrayList<Validator>();
    boolean hasError = false;
    String errorStr = "";

    public void addValidator(Validator validator) {
        validators.add(validator);
    }


    public boolean validate(OnValidationResult callback) {
        // Reset on each run so that an error from an earlier call does not carry over.
        hasError = false;
        for(Validator validator : validators) {
            validator.validate(new OnValidationResult() {
                @Override
                public void onValidationError(String message) {
                    ValidatorGroup.this.errorStr = message;
                    hasError = true;
                }

                @Override
                public void onValidationSuccess() {

                }
            });
            // Stops at the first failure. This works because Validator.validate calls its listener
            // before it returns. An empty list succeeds.
            if (hasError) break;
        }
        if (hasError) {
            callback.onValidationError(errorStr);
            return false;
        }
        else {
            callback.onValidationSuccess();
            return true;
        }
    }


}
