/*
 * Checks the tunnel's wire formats without any sockets. It covers RTP parsing and writing with a
 * CSRC, a header extension and padding, and the timestamp used to rebuild a mini packet across a
 * sequence wrap. It also checks AdmPacket frame lengths and round trips for SIP, full RTP and mini
 * RTP, and SipUtils' rewriting of its sample INVITE. Fixtures come from the RTP array,
 * ClientTunnelTest.rtp and SipUtils' own sample messages.
 */
package com.beldenia.voiptunnel;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.sip.message.Request;
import javax.sip.message.Response;

import org.junit.Test;

public class TunnelFramingTest {

	// V=2 P X CC=1, M PT=101, seq 65534, ts 0xFFFFFFF0, ssrc, csrc, extension 0xBEDE of 2 words
	// (id 1: AA; id 2: 01 02 03; 2 bytes padding), payload 09 08 07, 2 bytes RTP padding
	static final byte[] RTP = { (byte) 0xB1, (byte) 0xE5, (byte) 0xFF, (byte) 0xFE, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xF0, 0, 0, 0, 42, 0, 0, 0, 7, (byte) 0xBE,
			(byte) 0xDE, 0, 2, 0x10, (byte) 0xAA, 0x22, 1, 2, 3, 0, 0, 9, 8, 7, 0, 2 };

	@Test
	public void rtpPacketWithExtensionHeader() {
		RtpPacket p = RtpPacket.fromStream(RTP);
		assertTrue(p.marker);
		assertEquals(101, p.payloadType);
		assertEquals(65534, p.getSequenceNumber());
		assertEquals(0xFFFFFFF0L, p.getTimeStamp());
		assertArrayEquals(new int[] { 7 }, p.csrc);
		assertEquals(2, p.extensionHeader.elementsCount());
		assertArrayEquals(new byte[] { (byte) 0xAA }, p.extensionHeader.getElementById(1).data);
		assertArrayEquals(new byte[] { 1, 2, 3 }, p.extensionHeader.getElementById(2).data);
		assertArrayEquals(new byte[] { 9, 8, 7 }, p.data);
		// payloadlength counts only the payload bytes, not the two padding bytes that follow them.
		assertEquals(3, p.payloadlength);

		// written back without the RTP padding
		byte[] expected = Arrays.copyOf(RTP, RTP.length - 2);
		// With the padding gone, the P flag (0x20) is cleared in the first byte: 0xB1 becomes
		// 0x91.
		expected[0] &= ~0x20;
		assertArrayEquals(expected, p.toStream());

		p.setSequenceNumber(3);
		p.setTimeStamp(160);
		// A round trip through toStream shows the setters change the written header.
		RtpPacket q = RtpPacket.fromStream(p.toStream());
		assertEquals(3, q.getSequenceNumber());
		assertEquals(160, q.getTimeStamp());
		try {
			// The first byte 0x40 puts version 1 in its top two bits, and fromStream rejects it
			// with IllegalArgumentException.
			RtpPacket.fromStream(new byte[] { 0x40, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 });
			fail("version 1 accepted");
		} catch (IllegalArgumentException expectedError) {
		}
	}

	@Test
	public void miniPacketTimestampsAcrossASequenceWrap() {
		RtpSession.StatsCalculator stats = new RtpSession.StatsCalculator();
		stats.processRtpPacket(RtpPacket.fromStream(ClientTunnelTest.rtp(65535, 8000, (byte) 0)));
		stats.processRtpPacket(RtpPacket.fromStream(ClientTunnelTest.rtp(0, 8160, (byte) 0)));
		// Seq 65535 at ts 8000 and then seq 0 at ts 8160 wrap the sequence. Seq 1 is one step past
		// the last packet: 8160 + 160 = 8320.
		assertEquals(8320, stats.getTimestampForSequence(1));
		stats.processRtpPacket(RtpPacket.fromStream(ClientTunnelTest.rtp(65534, 16000, (byte) 0)));
		stats.processRtpPacket(RtpPacket.fromStream(ClientTunnelTest.rtp(65535, 16160, (byte) 0)));
		// Seq 1 is two steps past 65535 across the wrap: 16160 + 2 × 160 = 16480.
		assertEquals(16480, stats.getTimestampForSequence(1));
	}

	@Test
	public void admPacketFraming() throws Exception {
		byte[] sip = new AdmSipPacket("OPTIONS sip:a SIP/2.0".getBytes()).toBytes();
		// neededBytes reads the whole frame length from just the first four bytes, which is what
		// ClientTunnelTest.readFrame relies on.
		assertEquals(sip.length, AdmPacket.neededBytes(Arrays.copyOf(sip, 4)));
		assertEquals("OPTIONS sip:a SIP/2.0", new String(((AdmSipPacket) AdmPacket.fromBytes(sip)).content));

		AdmRtpPacket rtp = new AdmRtpPacket();
		rtp.setSessionId("call-9");
		// 300 does not fit in one byte, so this checks that a larger cId survives the full and
		// mini frames.
		rtp.cId = 300;
		rtp.rtpPacket = RtpPacket.fromStream(RTP);
		byte[] frame = rtp.toBytes();
		assertEquals(frame.length, AdmPacket.neededBytes(Arrays.copyOf(frame, 4)));
		AdmRtpPacket rtpBack = (AdmRtpPacket) AdmPacket.fromBytes(frame);
		assertEquals(new SessionId("call-9", ""), rtpBack.sessionId);
		assertEquals(300, rtpBack.cId);
		assertArrayEquals(rtp.rtpPacket.toStream(), rtpBack.rtpPacket.toStream());

		// The mini packet built from the full one keeps its cId, sequence number and payload.
		byte[] mini = new AdmMiniRtpPacket(rtp).toBytes();
		assertEquals(mini.length, AdmPacket.neededBytes(Arrays.copyOf(mini, 4)));
		AdmMiniRtpPacket miniBack = (AdmMiniRtpPacket) AdmPacket.fromBytes(mini);
		assertEquals(300, miniBack.cId);
		assertEquals(65534, miniBack.sequenceNumber);
		assertArrayEquals(new byte[] { 9, 8, 7 }, miniBack.data);

		assertEquals(0, AdmPacket.neededBytes(new byte[] { (byte) 0x80, 0 })); // too short to tell
	}

	@Test
	public void sipUtilsRewritesRealSip() {
		Request invite = (Request) SipUtils.parseMessage(SipUtils.request);
		assertEquals("0015550100", SipUtils.getToUser(invite));
		assertEquals("192.168.1.68:40000", SipUtils.getMediaAddress(invite).toString());

		// Moving the media to port 4000 also rewrites the a=rtcp line to the next port, 4001.
		SipUtils.replaceMediaAddress(invite, "127.0.0.1", 4000);
		SipUtils.addRecordRoute(invite, "127.0.0.1", 5062);
		String text = invite.toString();
		assertEquals("127.0.0.1:4000", SipUtils.getMediaAddress(SipUtils.parseMessage(text)).toString());
		assertTrue(text.contains("a=rtcp:4001 IN IP4 127.0.0.1"));
		assertTrue(text.contains("Record-Route: <sip:127.0.0.1:5062;lr>"));

		Request proxied = SipUtils.updateRequestHeaderForProxy(
				(Request) SipUtils.parseMessage(SipUtils.request), "127.0.0.1", 5062, "proxy.example", 5080);
		text = proxied.toString();
		assertTrue(text.startsWith("INVITE sip:0015550100@proxy.example:5080 SIP/2.0"));
		assertTrue(text.contains("Via: SIP/2.0/UDP 127.0.0.1:5062,"));
		assertTrue(text.contains("<sip:user1$Demo@127.0.0.1:5062;ob>"));

		assertEquals(503, ((Response) SipUtils.parseMessage(SipUtils.responseServiceNotAvailable)).getStatusCode());
		// A NOTIFY with no headers at all yields null rather than a message.
		assertNull(SipUtils.parseMessage("NOTIFY sip:a SIP/2.0\r\n\r\n"));
	}
}
