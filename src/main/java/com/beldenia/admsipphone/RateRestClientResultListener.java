/*
 * Callbacks for RateRestClient: the parsed rate list, or one destination's rate string.
 */
package com.beldenia.admsipphone;

import java.util.List;

public interface RateRestClientResultListener {
	public void onGet(List<Rate> rates);
	public void onCallRate(String rate);
}
