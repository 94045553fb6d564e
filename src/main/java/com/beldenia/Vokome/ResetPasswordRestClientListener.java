/*
 * Callbacks for the outcome of a password-reset request.
 */
package com.beldenia.Vokome;

public interface ResetPasswordRestClientListener {
    void onPost(int statusCode, String message);
    void onFailure(String message);
}
