/*
 * Creates, tracks and tears down RTP sessions, giving each one a media port from a configured
 * range and a channel id. A session is indexed by session id when it is allocated, and by the cId
 * of its first full tunnel packet when that arrives. Deallocation, called directly or triggered by
 * a session's idle timer, removes both entries and notifies the lifecycle listeners.
 */
package com.beldenia.voiptunnel;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class RtpSessionManager {

	Logger log = Logger.getLogger(RtpSessionManager.class);

	ConcurrentHashMap<SessionId, RtpSession> sessions = new ConcurrentHashMap<SessionId, RtpSession>();
	ConcurrentHashMap<Integer, RtpSession> cIdToSessionMap = new ConcurrentHashMap<Integer, RtpSession>();

	List<RtpSessionLifeCycleListener> lifeCycleListeners = new CopyOnWriteArrayList<RtpSessionLifeCycleListener>();

	char currentCId = 0;

	Integer currentPort = 0;
	String rtpListenAddress;
	Integer rtpPortStart;
	Integer rtpPortEnd;

	public RtpSessionManager(String rtpListenAddress, int rtpPortStart,
			int rtpPortEnd) {
		this.rtpListenAddress = rtpListenAddress;
		this.rtpPortStart = rtpPortStart;
		this.rtpPortEnd = rtpPortEnd;
	}

	public RtpSession get(SessionId sessionId) {
		return sessions.get(sessionId);
	}

	public RtpSession get(int cId) {
		return cIdToSessionMap.get(cId);
	}

	public void addRtpSessionLifeCycleListener(RtpSessionLifeCycleListener l) {

		lifeCycleListeners.add(l);
	}

	public void removeRtpSessionLifeCycleListener(RtpSessionLifeCycleListener l) {

		lifeCycleListeners.remove(l);
	}

	public synchronized RtpSession allocateRtpSession(RtpPacketSink rtpPacketSink,
			SessionId sessionId, SimpleNetAddress tunnelAddress) {

		log.trace("Allocating RtpSesson for sessionId : " + sessionId);

		/* locate rtpSession for the sessionId */
		RtpSession rtpSession = get(sessionId);
		// Allocating an id that already has a session just restarts its idle timeout and returns
		// that session, with no listener event.
		if (rtpSession != null) {

			rtpSession.timer.setDuration(RtpSession.RTP_SESSION_TIMEOUT);
		} else {

			RtpSession newSession = new RtpSession(this, rtpPacketSink,
					sessionId, tunnelAddress, rtpListenAddress,
					allocateMediaPort(), allocateCId());
			sessions.put(sessionId, newSession);
			newSession.start();
			for (RtpSessionLifeCycleListener l : lifeCycleListeners) {
				l.rtpSessionAdded(newSession);
			}

			rtpSession = newSession;
		}

		return rtpSession;
	}

	public void deallocateRtpSession(SessionId sessionId) {

		log.trace("Deallocating RtpSession for sessionId : " + sessionId);

		/* locate rtpSession for the sessionId */
		RtpSession rtpSession = get(sessionId);
		if (rtpSession != null) {

			rtpSession.stop();
			sessions.remove(sessionId);
			if (rtpSession.lastTunnelPacket != null) {

				// The cId key here is the one taken from the tunnel packet, not the cId this
				// manager allocated to the session.
				cIdToSessionMap.remove(rtpSession.lastTunnelPacket.cId);
			}
			for (RtpSessionLifeCycleListener l : lifeCycleListeners) {
				l.rtpSessionRemoved(rtpSession);
			}
		}
	}

	public void deallocateRtpSessionAfter(SessionId sessionId, long timeout) {

		/* locate rtpSession for the sessionId */
		RtpSession rtpSession = get(sessionId);
		if (rtpSession != null) {

			// Changes the idle timer's duration, so the session's onTimer deallocates it after
			// timeout ms instead.
			rtpSession.timer.setDuration(timeout);
		}
	}

	private synchronized int allocateMediaPort() {

		// Only even ports are returned, stepping by two and wrapping back to the start. With start
		// 10000 and end 10010 the sequence is 10000, 10002, up to 10010, then 10000 again; an odd
		// start such as 10001 yields 10002 first.
		if ((currentPort >= rtpPortStart) && (currentPort < rtpPortEnd)) {
			currentPort++;
		} else {
			currentPort = rtpPortStart;
		}

		if (currentPort % 2 != 0)
			currentPort++;

		return currentPort;
	}

	private synchronized char allocateCId() {

		// Returns 1 up to 0x3FFF, then 0, then starts again at 1, so values stay within 14 bits.
		if (currentCId > 0x3FFE) {
			currentCId = 0;
		} else {
			currentCId++;
		}

		return currentCId;
	}

	public boolean hasSession(SessionId sessionId) {

		return sessions.containsKey(sessionId);
	}

	/**
	 * Stops every session and clears all state without firing rtpSessionRemoved.
	 */
	public void stop() {

		Enumeration<RtpSession> e = sessions.elements();
		while (e.hasMoreElements()) {

			RtpSession rtpSession = e.nextElement();
			rtpSession.stop();
		}

		sessions.clear();
		cIdToSessionMap.clear();
		lifeCycleListeners.clear();
	}
}
