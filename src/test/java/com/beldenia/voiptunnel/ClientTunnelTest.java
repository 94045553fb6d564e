/*
 * Drives the tunnel client end to end over loopback, with the test acting as both sides: the user
 * agent is a pair of plain UDP sockets, and the tunnel server is a ServerSocket whose one accepted
 * connection the client opens. Each frame on that connection goes through Utils.EnDeCrypt with
 * Utils.KEY in both directions. readFrame learns a frame's full length from its first four bytes
 * through AdmPacket.neededBytes. ClientTunnel, Registrar and SipSessionManager are reached through
 * getInstance, so each test stops the tunnel and removes its users and sessions in finally.
 */
package com.beldenia.voiptunnel;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

/**
 * The tunnel client between a user agent (a UDP socket) and a tunnel server (a TCP peer speaking
 * the frames), all on 127.0.0.1.
 */
public class ClientTunnelTest {
	static final String HOST = "127.0.0.1";
	/**
	 * The connection the tunnel client opened, set by server.accept(); readFrame and writeFrame
	 * both go through it, so neither may run before the accept returns.
	 */
	Socket peer;
	/**
	 * ua plays the user agent's SIP socket and uaRtp its media socket; sendSip always sends from
	 * ua, and the assertions expect replies for the registered user to arrive on ua.
	 */
	DatagramSocket ua, uaRtp;

	@Test
	public void carriesSipAndRtpBothWays() throws Exception {
		// Port 0 lets the system pick a free port; that port is handed to start as the tunnel
		// server's address.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(HOST));
		ua = udp();
		uaRtp = udp();
		// freePort closes its probe socket before returning, so these ports are only known to have
		// been free at that moment.
		int sipPort = freePort(), rtpPort = freePort();
		// Draws again until the number is even, e.g. 50001 is rejected and 50002 kept.
		while (rtpPort % 2 != 0) { // RTP ports are even
			rtpPort = freePort();
		}
		ClientTunnel tunnel = ClientTunnel.getInstance();
		// rtpPort is passed as both of the last two arguments; the INVITE check below expects the
		// media to be rewritten to exactly that port.
		assertTrue(tunnel.start(HOST, sipPort, HOST, 0, HOST, server.getLocalPort(), HOST, rtpPort, rtpPort));
		try {
			// The timeouts turn a frame or datagram that never arrives into a failed test instead
			// of a hang.
			server.setSoTimeout(15000);
			peer = server.accept();
			peer.setSoTimeout(15000);
			// The same Via goes into each request and its response, since a SIP response repeats
			// the request's Via.
			String via = "Via: SIP/2.0/UDP " + HOST + ":" + ua.getLocalPort() + ";branch=z9hG4bK-1\r\n";

			// REGISTER out, its answer back; the user is registered at the UA's address
			String dialog = "From: <sip:zed@example.com>;tag=a1\r\nCall-ID: tt-reg\r\nCSeq: 1 REGISTER\r\n";
			sendSip(sipPort, sip("REGISTER sip:example.com SIP/2.0\r\n" + via + dialog
					+ "To: <sip:zed@example.com>\r\nContact: <sip:zed@" + HOST + ">\r\n", ""));
			// The client forwards the REGISTER as an AdmSipPacket frame, and the Record-Route
			// check shows it added itself at sipPort on the way.
			String register = new String(((AdmSipPacket) readFrame()).content, "UTF-8");
			assertTrue(register.startsWith("REGISTER sip:example.com"));
			assertTrue(register.contains("Record-Route: <sip:" + HOST + ":" + sipPort + ";lr>"));
			// After the client relays this 200 OK, with expires=600 in its Contact, down to ua,
			// the Registrar must hold zed at ua's port.
			writeFrame(new AdmSipPacket(sip("SIP/2.0 200 OK\r\n" + via + dialog + "To: <sip:zed@example.com>;tag=s1\r\n"
					+ "Contact: <sip:zed@" + HOST + ">;expires=600\r\n", "").getBytes("UTF-8")).toBytes());
			assertTrue(new String(receive(ua), "UTF-8").startsWith("SIP/2.0 200 OK"));
			assertEquals(ua.getLocalPort(), Registrar.getInstance().get("zed").user.location.port);

			// an INVITE the server starts reaches the registered UA, its media moved to the RtpSession
			dialog = "From: <sip:bob@example.com>;tag=b1\r\nCall-ID: tt-call\r\nCSeq: 1 INVITE\r\n";
			// The server side offers media on port 4000, but the INVITE that reaches ua must name
			// rtpPort, the client's own RTP port.
			writeFrame(new AdmSipPacket(sip("INVITE sip:zed@" + HOST + " SIP/2.0\r\n" + via + dialog
					+ "To: <sip:zed@example.com>\r\nContact: <sip:bob@example.com>\r\n", sdp(4000)).getBytes("UTF-8")).toBytes());
			String invite = new String(receive(ua), "UTF-8");
			assertTrue(invite.startsWith("INVITE"));
			assertTrue(invite.contains("m=audio " + rtpPort + " RTP/AVP 0"));
			// ua answers with uaRtp's port, and the RTP-in part below relies on inbound media then
			// arriving on uaRtp.
			sendSip(sipPort, sip("SIP/2.0 200 OK\r\n" + via + dialog + "To: <sip:zed@example.com>;tag=a2\r\n"
					+ "Contact: <sip:zed@" + HOST + ">\r\n", sdp(uaRtp.getLocalPort())));
			assertTrue(new String(((AdmSipPacket) readFrame()).content, "UTF-8").startsWith("SIP/2.0 200 OK"));

			// RTP out: five full packets, then mini ones
			for (int i = 0; i < 6; i++) {
				// Sequence numbers run 100 to 105 and timestamps step by 160; for example, i = 2
				// gives seq 102 and ts 8320.
				byte[] rtp = rtp(100 + i, 8000 + 160 * i, (byte) i);
				uaRtp.send(new DatagramPacket(rtp, rtp.length, new InetSocketAddress(HOST, rtpPort)));
			}
			// The first five packets leave as full AdmRtpPackets keyed by the Call-ID. The sixth,
			// seq 105, leaves as an AdmMiniRtpPacket that carries only its sequence number and
			// payload.
			for (int i = 0; i < 5; i++) {
				AdmRtpPacket full = (AdmRtpPacket) readFrame();
				assertEquals("tt-call", full.sessionId.getId());
				assertArrayEquals(rtp(100 + i, 8000 + 160 * i, (byte) i), full.rtpPacket.toStream());
			}
			AdmMiniRtpPacket mini = (AdmMiniRtpPacket) readFrame();
			assertEquals(105, mini.sequenceNumber);
			assertArrayEquals(new byte[] { 5 }, mini.data);

			// RTP in: a full packet, then a mini one rebuilt on it
			AdmRtpPacket full = new AdmRtpPacket();
			full.setSessionId("tt-call");
			// cId 9 ties this full packet to the mini frame below, which names only (char) 9.
			full.cId = 9;
			full.rtpPacket = RtpPacket.fromStream(rtp(200, 16000, (byte) 7));
			writeFrame(full.toBytes());
			assertArrayEquals(rtp(200, 16000, (byte) 7), receive(uaRtp));
			// The mini frame carries cId 9, payload 8 and seq 201, and the client rebuilds a whole
			// RTP packet from it. That is why it is written after the full frame with the same
			// cId.
			writeFrame(new AdmMiniRtpPacket((char) 9, new byte[] { 8 }, 201).toBytes());
			RtpPacket rebuilt = RtpPacket.fromStream(receive(uaRtp));
			assertEquals(201, rebuilt.getSequenceNumber());
			assertArrayEquals(new byte[] { 8 }, rebuilt.data);
		} finally {
			// The tunnel is stopped first, then the Registrar and SipSessionManager entries this
			// call created are removed.
			tunnel.stop();
			Registrar.getInstance().removeUser("zed");
			SipSessionManager.getInstance().remove(new SessionId("tt-reg", ""));
			SipSessionManager.getInstance().remove(new SessionId("tt-call", ""));
			server.close();
			ua.close();
			uaRtp.close();
		}
	}

	@Test
	public void readsAFrameSentInPiecesAndConnectsAgainAfterAReset() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(HOST));
		ua = udp();
		// Clearing the low bit makes the port even, e.g. 50001 becomes 50000.
		int rtpPort = freePort() & ~1;
		ClientTunnel tunnel = ClientTunnel.getInstance();
		assertTrue(tunnel.start(HOST, freePort(), HOST, 0, HOST, server.getLocalPort(), HOST, rtpPort, rtpPort));
		// Registers yan directly, so the OPTIONS below can reach ua without a REGISTER exchange.
		Registrar.getInstance().addUser("yan", HOST, ua.getLocalPort(), 60);
		try {
			server.setSoTimeout(15000);
			peer = server.accept();
			// the header of a frame arrives in two pieces
			byte[] frame = Utils.EnDeCrypt(options("tt-split"), Utils.KEY);
			// Two bytes, a pause, then the rest: the client has to keep a partial four-byte header
			// and finish the frame once more bytes arrive.
			peer.getOutputStream().write(frame, 0, 2);
			peer.getOutputStream().flush();
			Thread.sleep(200);
			peer.getOutputStream().write(frame, 2, frame.length - 2);
			assertTrue(new String(receive(ua), "UTF-8").startsWith("OPTIONS"));

			// the server resets the connection: the client connects again
			peer.setSoLinger(true, 0);
			peer.close();
			// This accept returns only if the client connects again before the 15 s timeout.
			peer = server.accept();
			writeFrame(options("tt-again"));
			assertTrue(new String(receive(ua), "UTF-8").startsWith("OPTIONS"));
		} finally {
			tunnel.stop();
			Registrar.getInstance().removeUser("yan");
			SipSessionManager.getInstance().remove(new SessionId("tt-split", ""));
			SipSessionManager.getInstance().remove(new SessionId("tt-again", ""));
			server.close();
			ua.close();
		}
	}

	/**
	 * An OPTIONS request to yan whose Call-ID also ends its Via branch; it returns the unencrypted
	 * frame bytes.
	 */
	static byte[] options(String callId) throws Exception {
		return new AdmSipPacket(sip("OPTIONS sip:yan@" + HOST + " SIP/2.0\r\nVia: SIP/2.0/UDP " + HOST
				+ ":5999;branch=z9hG4bK-" + callId + "\r\nFrom: <sip:bob@example.com>;tag=b1\r\nTo: <sip:yan@example.com>\r\n"
				+ "Call-ID: " + callId + "\r\nCSeq: 1 OPTIONS\r\n", "").getBytes("UTF-8")).toBytes();
	}

	static DatagramSocket udp() throws Exception {
		DatagramSocket s = new DatagramSocket(new InetSocketAddress(HOST, 0));
		s.setSoTimeout(15000);
		return s;
	}

	/**
	 * Binds port 0, reads the port the system chose, and releases it when the try block ends.
	 */
	static int freePort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(HOST, 0))) {
			return s.getLocalPort();
		}
	}

	/**
	 * Content-Length counts chars, which equal bytes only because all of this text is ASCII. An
	 * empty body also leaves out Content-Type.
	 */
	static String sip(String head, String body) {
		return head + (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n") + "Content-Length: "
				+ body.length() + "\r\n\r\n" + body;
	}

	/**
	 * A minimal audio offer on port with payload type 0 only.
	 */
	static String sdp(int port) {
		return "v=0\r\no=- 1 1 IN IP4 " + HOST + "\r\ns=-\r\nc=IN IP4 " + HOST + "\r\nt=0 0\r\nm=audio " + port
				+ " RTP/AVP 0\r\n";
	}

	/**
	 * A 13-byte RTP packet: first byte 0x80, payload type 0, seq big-endian in bytes 2-3,
	 * timestamp in bytes 4-7, SSRC 1, and one payload byte. seq keeps only its low 16 bits, so
	 * 65536 encodes as 0.
	 */
	static byte[] rtp(int seq, int ts, byte payload) {
		return new byte[] { (byte) 0x80, 0, (byte) (seq >> 8), (byte) seq, (byte) (ts >> 24), (byte) (ts >> 16),
				(byte) (ts >> 8), (byte) ts, 0, 0, 0, 1, payload };
	}

	void sendSip(int port, String text) throws Exception {
		byte[] b = text.getBytes("UTF-8");
		ua.send(new DatagramPacket(b, b.length, new InetSocketAddress(HOST, port)));
	}

	static byte[] receive(DatagramSocket s) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		s.receive(p);
		// The buffer is 2048 bytes; copyOf trims it to the datagram's actual length.
		return Arrays.copyOf(p.getData(), p.getLength());
	}

	/**
	 * Reads the four header bytes and decrypts a copy of them to ask neededBytes for the whole
	 * length. It then reads the rest and decrypts the complete frame from its start, so EnDeCrypt
	 * must yield the same first four bytes either way.
	 */
	AdmPacket readFrame() throws Exception {
		DataInputStream in = new DataInputStream(peer.getInputStream());
		byte[] frame = new byte[4];
		in.readFully(frame);
		frame = Arrays.copyOf(frame, AdmPacket.neededBytes(Utils.EnDeCrypt(frame, Utils.KEY)));
		in.readFully(frame, 4, frame.length - 4);
		return AdmPacket.fromBytes(Utils.EnDeCrypt(frame, Utils.KEY));
	}

	void writeFrame(byte[] frame) throws Exception {
		// The whole frame is encrypted and written in one call.
		peer.getOutputStream().write(Utils.EnDeCrypt(frame, Utils.KEY));
	}
}
