/*
 * Callback told when the session manager adds or removes an RTP session.
 */
package com.beldenia.voiptunnel;

public interface RtpSessionLifeCycleListener {
	void rtpSessionAdded(RtpSession rtpSession);

	void rtpSessionRemoved(RtpSession rtpSession);

}
