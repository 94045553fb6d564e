/*
 * Wraps a raw SIP message as a tunnel frame: a 2-byte header of type SIP with the content length
 * as its value, followed by the message bytes. Lengths above 16383 don't fit the 14-bit value.
 */
package com.beldenia.voiptunnel;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class AdmSipPacket extends AdmPacket {
	byte[] content;

	public AdmSipPacket(byte[] content) {
		this.type = AdmPacket.SIP;
		this.content = content;
	}

	public byte[] toBytes() {
		ByteArrayOutputStream bis = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bis);
		try {
			byte[] b = content;
			AdmPacketHeader ph = new AdmPacketHeader(type, b.length);
			dos.write(ph.toBytes());
			dos.write(b);
		} catch (Exception e) {
            Log.e("voiptunnel", e.getMessage(), e);
		}
        return bis.toByteArray();
	}
}
