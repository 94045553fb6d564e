/*
 * Records a SIP session's id and network address. The timed constructor arms a timer whose expiry
 * removes the session from the shared SipSessionManager; the untimed constructor sets no timer.
 */
package com.beldenia.voiptunnel;

public class SipSession implements TimerNotifiable {
	SessionId sessionId;
	SimpleNetAddress address;
	Timers.Timer timer;

	public SipSession(SessionId sessionId, SimpleNetAddress address) {
		this.sessionId = sessionId;
		this.address = address;
	}

	public SipSession(SessionId sessionId, SimpleNetAddress address,
			long timeout) {
		this.sessionId = sessionId;
		this.address = address;
		this.timer = Timers.getInstance().startTimer(this, timeout, true, null);

	}

	@Override
	public boolean onTimer(Object data) {
		SipSessionManager.getInstance().remove(sessionId);
		return true;
	}
}
