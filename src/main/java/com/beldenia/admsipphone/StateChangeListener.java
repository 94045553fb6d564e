/*
 * Receives each new ST_ state code from SipService.updateState.
 */
package com.beldenia.admsipphone;

public interface StateChangeListener {
	void onState(int state);	
}
