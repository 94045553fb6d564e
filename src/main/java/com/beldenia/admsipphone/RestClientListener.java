/*
 * Generic callback pair: response text on success, message text on failure.
 */
package com.beldenia.admsipphone;

public interface RestClientListener {
	public void onSuccess(String response);
	public void onFailure(String message);
}
