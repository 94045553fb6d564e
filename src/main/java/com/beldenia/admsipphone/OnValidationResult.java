/*
 * Callback pair reporting a validation's success, or failure with message text.
 */
package com.beldenia.admsipphone;

public interface OnValidationResult {
    public void onValidationSuccess();
    public void onValidationError(String errorText);
}
