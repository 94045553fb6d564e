/*
 * Reads a byte array into header fields, the CSRC list, one-byte extension elements and the
 * payload, and toStream writes them back in the same layout. toStream always sets version 2 with
 * the padding bit clear, and rebuilds the extension length from the elements, padded with zero
 * bytes to a four-byte boundary.
 */
package com.beldenia.voiptunnel;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An RTP packet (RFC 3550). Header extensions in the one-byte form (profile 0xBEDE, RFC 8285) are
 * kept in extensionHeader; an extension of any other profile is dropped. Padding is removed on
 * reading, so data holds the payload only.
 */
public class RtpPacket {
	boolean marker;
	int payloadType;
	int sequenceNumber;
	long timeStamp;
	int ssrc;
	int[] csrc = new int[0];
	RtpExtensionHeader extensionHeader;
	byte[] data;
	int payloadlength;

	/**
	 * Throws when the bytes are not a whole version 2 RTP packet.
	 */
	public static RtpPacket fromStream(byte[] b) {
		ByteBuffer in = ByteBuffer.wrap(b);
		int b0 = in.get() & 0xFF;
		int b1 = in.get() & 0xFF;
		// The version is the top two bits of the first byte; for example, 0x80 >> 6 gives 2.
		if (b0 >> 6 != 2) {
			throw new IllegalArgumentException("Not an RTP version 2 packet");
		}
		RtpPacket p = new RtpPacket();
		p.marker = (b1 & 0x80) != 0;
		p.payloadType = b1 & 0x7F;
		p.sequenceNumber = in.getShort() & 0xFFFF;
		p.timeStamp = in.getInt() & 0xFFFFFFFFL;
		p.ssrc = in.getInt();
		// The low four bits of the first byte give the CSRC count, from 0 to 15.
		p.csrc = new int[b0 & 0x0F];
		for (int i = 0; i < p.csrc.length; i++) {
			p.csrc[i] = in.getInt();
		}
		if ((b0 & 0x10) != 0) {
			int profile = in.getShort() & 0xFFFF;
			// The length field counts 32-bit words, so a value of 2 means 8 bytes of elements.
			byte[] ext = new byte[(in.getShort() & 0xFFFF) * 4];
			in.get(ext);
			if (profile == RtpExtensionHeader.RTP_EXTENSION_HEADER_ID) {
				p.extensionHeader = new RtpExtensionHeader();
				// The scan ends at the end of the block or at a byte whose id nibble is 15.
				for (int i = 0; i < ext.length && (ext[i] & 0xF0) != 0xF0;) {
					int id = (ext[i] >> 4) & 0x0F;
					if (id == 0) { // padding byte
						i++;
						continue;
					}
					// The low nibble holds the length minus one; for example, byte 0x12 gives id 1
					// with 2 data bytes.
					int len = (ext[i] & 0x0F) + 1;
					p.extensionHeader.addElement(id, Arrays.copyOfRange(ext, i + 1, i + 1 + len));
					i += 1 + len;
				}
			}
		}
		// With the padding bit set, the last byte counts the padding bytes, itself included; a
		// 100-byte packet ending in 4 gives an end of 96.
		int end = (b0 & 0x20) != 0 ? b.length - (b[b.length - 1] & 0xFF) : b.length;
		p.data = Arrays.copyOfRange(b, in.position(), end);
		p.payloadlength = p.data.length;
		return p;
	}

	public byte[] toStream() {
		ByteArrayOutputStream ext = new ByteArrayOutputStream();
		if (extensionHeader != null) {
			for (RtpExtensionHeader.ExtensionElement e : extensionHeader) {
				// This writes the same nibbles fromStream reads: the id high, the length minus one
				// low.
				ext.write((e.id << 4) | (e.data.length - 1));
				ext.write(e.data, 0, e.data.length);
			}
			while (ext.size() % 4 != 0) {
				ext.write(0);
			}
		}
		// 12 fixed bytes, 4 per CSRC, then a 4-byte extension header plus the padded elements,
		// then the payload.
		ByteBuffer out = ByteBuffer.allocate(12 + csrc.length * 4
				+ (extensionHeader != null ? 4 + ext.size() : 0) + payloadlength);
		out.put((byte) (0x80 | (extensionHeader != null ? 0x10 : 0) | csrc.length));
		out.put((byte) ((marker ? 0x80 : 0) | payloadType));
		out.putShort((short) sequenceNumber);
		out.putInt((int) timeStamp);
		out.putInt(ssrc);
		for (int c : csrc) {
			out.putInt(c);
		}
		if (extensionHeader != null) {
			out.putShort((short) RtpExtensionHeader.RTP_EXTENSION_HEADER_ID);
			out.putShort((short) (ext.size() / 4));
			out.put(ext.toByteArray());
		}
		// How many payload bytes go out is set by payloadlength, not by data.length.
		out.put(data, 0, payloadlength);
		return out.array();
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
