/*
 * Builds the compact MINI_RTP tunnel frame, which carries only an RTP payload and sequence number
 * under a connection id. The frame is a 2-byte header (type MINI_RTP, with cId as the 14-bit
 * value), a 2-byte payload length, a 2-byte sequence number, then the payload. AdmPacket.fromBytes
 * reads it back in the same order.
 */
package com.beldenia.voiptunnel;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class AdmMiniRtpPacket extends AdmPacket {
	int cId;
	int dataSize;
	int sequenceNumber;

	byte[] data;

	/**
	 * Shares the RTP packet's data array rather than copying it, so later changes to either array
	 * show in both.
	 */
	public AdmMiniRtpPacket(AdmRtpPacket admRtpPacket) {
        this.cId = admRtpPacket.cId;
		this.data = admRtpPacket.rtpPacket.data;
		this.sequenceNumber = admRtpPacket.rtpPacket.getSequenceNumber();
		this.type = AdmPacket.MINI_RTP;
		this.dataSize = data.length;
	}

	public AdmMiniRtpPacket(char cId, byte[] data, int sequenceNumber) {
		this.cId = cId;
		this.data = data;
		this.sequenceNumber = sequenceNumber;
		this.type = AdmPacket.MINI_RTP;
		this.dataSize = data.length;
	}

	public byte[] toBytes() {
		ByteArrayOutputStream bis = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bis);
		try {
			AdmPacketHeader ph = new AdmPacketHeader(type, cId);
			dos.write(ph.toBytes());
			dos.writeShort(dataSize);
			dos.writeShort(sequenceNumber);
			dos.write(data);
		} catch (Exception e) {
			Log.e("voiptunne", e.getMessage());
		}
		return bis.toByteArray();
	}
}
