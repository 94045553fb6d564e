/*
 * Receives the outcome of VoucherRestClient.assignVoucher: a success or failure message.
 */
package com.beldenia.Vokome;

public interface VoucherRestClientResultListener {
	
	public void onPost(int statusCode, String message);
	public void onFailure(String message);
}
