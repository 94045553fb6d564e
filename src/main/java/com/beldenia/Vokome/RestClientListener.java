/*
 * Callbacks that pass a response string on success or failure.
 */
package com.beldenia.Vokome;

public interface RestClientListener {
    public void onSuccess(String response);
    public void onFailure(String response);
}
