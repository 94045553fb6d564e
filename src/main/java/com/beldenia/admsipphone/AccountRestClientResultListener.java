/*
 * Callbacks through which AccountRestClient reports the outcome of its get and post requests.
 */
package com.beldenia.admsipphone;

import java.util.List;

public interface AccountRestClientResultListener {

	 void onGet(List<Account> accounts);
     void onPost(int statusCode, String infoMsg);
     void onFailure(String infoMsg);
}
