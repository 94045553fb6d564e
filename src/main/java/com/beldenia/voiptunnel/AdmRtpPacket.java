/*
 * Full RTP tunnel frame that ties a serialized RTP packet to a SIP session id and a connection id.
 * toBytes writes the layout that AdmPacket.fromBytes reads for type RTP.
 */
package com.beldenia.voiptunnel;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class AdmRtpPacket extends AdmPacket {
	SessionId sessionId;
	RtpPacket rtpPacket;
    int cId;
	
	public AdmRtpPacket() {
		sessionId = new SessionId("", "");
		type = AdmPacket.RTP;
	}
	
	public byte[] toBytes() {
		ByteArrayOutputStream bis = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bis);
		try {
			byte[] b = rtpPacket.toStream();
			byte[] bb = sessionId.getId().getBytes();
			AdmPacketHeader ph = new AdmPacketHeader(type, bb.length);
			dos.write(ph.toBytes());
			dos.writeShort(b.length);
            dos.writeShort(cId);
			dos.write(bb);
			dos.write(b);
		} catch (Exception e) {
			Log.e("voiptunnel", e.getMessage());
		}
		return bis.toByteArray();
	}
	
	public void setSessionId(String id) {
		sessionId.setId(id);
	}

	/**
	 * Rebuilds a full packet from a MINI_RTP frame by overwriting only the sequence number and
	 * payload of the stored RTP packet. All other RTP header fields come from that earlier packet,
	 * so rtpPacket must already be set.
	 */
	public void processMiniRtpPacket(AdmMiniRtpPacket packet) {
		rtpPacket.setSequenceNumber(packet.sequenceNumber);
		rtpPacket.data = packet.data;
		rtpPacket.payloadlength = packet.data.length;
	}
}
