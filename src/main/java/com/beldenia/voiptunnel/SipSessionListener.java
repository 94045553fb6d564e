/*
 * Callback for SIP session ids entering or leaving the session manager.
 */
package com.beldenia.voiptunnel;

public interface SipSessionListener {
	void onSessionAdded(SessionId sessionId);

	void onSessionRemoved(SessionId sessionId);
}
