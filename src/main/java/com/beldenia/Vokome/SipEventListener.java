package com.beldenia.Vokome;

public interface SipEventListener extends com.beldenia.admsipphone.SipEventListener {

    public void onCallConfirmed(String name);

	public void onCallConnecting(String name);

    public void onCalling(String name);

    public void onCallDisconnected(String name);

    public void onCallIncoming(String name);

    public void onRegistrationChanged(String name, boolean reg);

    public void onMediaActive(String name);

    public void onMediaError(String name);

    public void onMediaNone(String name);
}
