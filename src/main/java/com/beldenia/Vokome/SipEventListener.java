/*
 * SIP event callbacks that extend the admsipphone SipEventListener. Call and media state changes
 * are reported per call id string, and registration state is reported per auth name with a boolean
 * flag.
 */
package com.beldenia.Vokome;

public interface SipEventListener extends com.beldenia.admsipphone.SipEventListener {

    public void onCallConfirmed(String callId);

	public void onCallConnecting(String callId);

    public void onCalling(String callId);

    public void onCallDisconnected(String callId);

    public void onCallIncoming(String callId);

    public void onRegistrationChanged(String authName, boolean registered);

    public void onMediaActive(String callId);

    public void onMediaError(String callId);

    public void onMediaNone(String callId);
}
