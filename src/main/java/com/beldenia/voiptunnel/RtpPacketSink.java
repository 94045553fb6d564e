/*
 * Receives tunnel-bound packets from an RTP session, in full or compact mini form.
 */
package com.beldenia.voiptunnel;

public interface RtpPacketSink {
	void processRtpPacket(RtpSession rtpSession, AdmRtpPacket admRtpPacket);

	void processMiniRtpPacket(RtpSession rtpSession,
			AdmMiniRtpPacket admMiniRtpPacket);
}
