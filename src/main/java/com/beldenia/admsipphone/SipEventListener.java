package com.beldenia.admsipphone;

public interface SipEventListener {
	public void onRegistrationChanged(String authName, boolean registered);
	public void onCalling(String destination);
	public void onCallConnecting(String calle);
	public void onCallConfirmed(String caller);
	public void onMediaNone(String sip);
	public void onMediaActive(String sip);
	public void onMediaError(String sip);	
	public void onCallIncoming(String calle);
	public void onCallDisconnected(String sip);
}
