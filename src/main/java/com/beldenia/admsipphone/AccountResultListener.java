/*
 * A single callback that hands over an Account once a lookup finishes.
 */
package com.beldenia.admsipphone;

public interface AccountResultListener {
	public void onResult(Account account);
}
