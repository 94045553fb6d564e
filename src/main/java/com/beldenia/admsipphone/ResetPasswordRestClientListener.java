/*
 * Reset request outcome: status and message code on success, message code on failure.
 */
package com.beldenia.admsipphone;

public interface ResetPasswordRestClientListener {
	public void onPost(int statusCode, String message);
	public void onFailure(String message);
}
