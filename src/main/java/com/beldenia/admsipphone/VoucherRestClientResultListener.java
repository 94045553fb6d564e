/*
 * Receives the outcome of a voucher assignment request.
 */
package com.beldenia.admsipphone;

public interface VoucherRestClientResultListener {
	public void onPost(int returnCode, String message);
	public void onFailure(String message);
}
