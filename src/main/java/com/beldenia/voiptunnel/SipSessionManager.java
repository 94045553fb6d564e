/*
 * Keeps one process-wide map from session id to SipSession, filled through three add variants and
 * emptied by remove or by a session's timer. Adds for an id already present are dropped, and
 * additions and removals are reported to the optional listener.
 */
package com.beldenia.voiptunnel;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class SipSessionManager {

	static Logger logger = Logger.getLogger(SipSessionManager.class);

	SipSessionListener listener;

	ConcurrentHashMap<SessionId, SipSession> sessions = new ConcurrentHashMap<SessionId, SipSession>();

	private SipSessionManager() {

	}

	public void setListener(SipSessionListener listener) {
		this.listener = listener;
	}

	private static class SingletonHolder {
		private static SipSessionManager instance = new SipSessionManager();
	}

	public static SipSessionManager getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Only the first add for an id is kept; later adds for it are ignored and fire no event, and
	 * the timer of an ignored session is stopped, so it can't remove the kept one.
	 */
	public void add(SipSession sipSession) {
		if (!sessions.containsKey(sipSession.sessionId)) {
			sessions.put(sipSession.sessionId, sipSession);
			if (listener != null)
				listener.onSessionAdded(sipSession.sessionId);
		} else {
			Timers.getInstance().stopTimer(sipSession.timer);
		}
	}

	public void add(SessionId sessionId, SimpleNetAddress simpleNetAddress) {
		if (!sessions.containsKey(sessionId)) {
			sessions.put(sessionId, new SipSession(sessionId, simpleNetAddress));

			if (listener != null)
				listener.onSessionAdded(sessionId);
		}
	}

	public void add(SessionId sessionId, SimpleNetAddress simpleNetAddress,
			long timeout) {
		// The session, and so its timer, is built only when the id is absent, so a duplicate add
		// leaves no stray timer running.
		if (!sessions.containsKey(sessionId)) {
			sessions.put(sessionId, new SipSession(sessionId, simpleNetAddress,
					timeout));

			if (listener != null)
				listener.onSessionAdded(sessionId);
		}
	}

	public void remove(SessionId sessionId) {
		SipSession sipSession = sessions.remove(sessionId);
		// Sessions made without a timeout have a null timer, hence the check.
		if (sipSession != null && sipSession.timer != null) {
			Timers.getInstance().stopTimer(sipSession.timer);
		}

		// onSessionRemoved fires even when the id had no session, for example when remove is
		// called twice.
		if (listener != null)
			listener.onSessionRemoved(sessionId);
	}

	public SipSession get(SessionId sessionId) {
		return sessions.get(sessionId);
	}

	public boolean hasSession(SessionId sessionId) {
		return sessions.containsKey(sessionId);
	}

}
