/*
 * Callback reporting a validation outcome: success, or an error with a message.
 */
package com.beldenia.Vokome;

public interface OnValidationResult {
    void onValidationSuccess();
    void onValidationError(String message);
}
