/*
 * Callbacks for SIP registration changes by auth name and, for each call id, the call's progress,
 * media state, arrival and disconnection.
 */
package com.beldenia.admsipphone;

public interface SipEventListener {
	public void onRegistrationChanged(String authName, boolean registered);
	public void onCalling(String callId);
	public void onCallConnecting(String callId);
	public void onCallConfirmed(String callId);
	public void onMediaNone(String callId);
	public void onMediaActive(String callId);
	public void onMediaError(String callId);	
	public void onCallIncoming(String callId);
	public void onCallDisconnected(String callId);
}
