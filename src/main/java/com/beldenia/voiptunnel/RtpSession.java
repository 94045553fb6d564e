/*
 * Relays one RTP media stream in both directions. A thread started by start receives datagrams on
 * the listen address and port, wraps each one with the session id and cId, and hands it to the
 * packet sink: full packets first, then compact mini packets. Packets arriving from the tunnel go
 * through processPacket, which keeps the last full packet as a template, rebuilds mini packets
 * from it with an estimated timestamp, and sends the result to the forward address. Each received
 * packet pushes back an idle timer, and when that timer expires the manager deallocates the
 * session.
 */
package com.beldenia.voiptunnel;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class RtpSession implements TimerNotifiable, Runnable {

	public static long RTP_SESSION_TIMEOUT = 90000; // rtp session timeout in
													// milli secs

	public static long FULL_INITIAL_PACKETS_COUNT = 5; // full packets sent
														// before switching to
														// mini packets

	public static long MAX_MINI_PACKETS = 50; // packets sent before full rtp
												// packets are sent again

	static Logger log = Logger.getLogger(RtpSession.class);

	String forwardAddress;
	int forwardPort;
	AdmRtpPacket lastTunnelPacket;
	int tunnelPacketSent = 0;
	boolean running = false;
	DatagramSocket socket = null;
	byte[] receiveData = new byte[2048];

	/**
	 * Estimates the timestamp step per sequence number from pairs of full packets. The first call
	 * of a pair stores a reference, the second computes the ratio, and the call after that starts
	 * a new pair; seq 10 at timestamp 1000 followed by seq 11 at 1160 gives a ratio of 160.
	 */
	static class StatsCalculator {
		Long seqToTimestampRatio;
		int[] seq = new int[2];
		long[] timestamp = new long[2];
		boolean packetReceived = false;

		public void processRtpPacket(RtpPacket rtpPacket) {

			if (!packetReceived) {
				seq[0] = rtpPacket.getSequenceNumber();
				timestamp[0] = rtpPacket.getTimeStamp();
				packetReceived = true;
			} else {
				packetReceived = false;
				seq[1] = rtpPacket.getSequenceNumber();
				timestamp[1] = rtpPacket.getTimeStamp();
				if (seq[1] != seq[0]) {
					// differences taken modulo 2^16 and 2^32, so a wrap of either counter still gives the step
					seqToTimestampRatio = (long) (int) (timestamp[1] - timestamp[0])
							/ (short) (seq[1] - seq[0]);
				}
				seq[0] = seq[1];
				timestamp[0] = timestamp[1];
			}
		}

		/**
		 * Projects forward from the end of the newest pair: after the pair above, sequence 13
		 * gives 1160 + 2 × 160 = 1480, masked to an unsigned 32-bit value. The result is 0 until a
		 * ratio exists.
		 */
		public long getTimestampForSequence(int sequence) {
			long result = 0;
			if (seqToTimestampRatio != null) {
				result = timestamp[1] + (short) (sequence - seq[1])
						* seqToTimestampRatio;
			}
			return result & 0xffffffffL;
		}
	}

	StatsCalculator statsCalculator = new StatsCalculator();

	SessionId sessionId;

	String listenAddress;
	int listenPort;

	SimpleNetAddress tunnelAddress;

	private RtpPacketSink rtpPacketSink;
	private RtpSessionManager rtpSessionManager;

	Timers.Timer timer;
	int cId;

	public RtpSession(RtpSessionManager rtpSessionManager,
			RtpPacketSink rtpPacketSink, SessionId sessionId,
			SimpleNetAddress tunnelAddress, String listenAddress,
			int listenPort, int cId) {
		this.sessionId = sessionId;
		this.listenAddress = listenAddress;
		this.listenPort = listenPort;
		this.tunnelAddress = tunnelAddress;
		this.rtpPacketSink = rtpPacketSink;
		this.rtpSessionManager = rtpSessionManager;
		this.timer = Timers.getInstance().startTimer(this, RTP_SESSION_TIMEOUT,
				true, null);
		this.cId = cId;
	}

	protected void channelRead0(byte[] data) throws Exception {

		try {

			RtpPacket rtpPacket = RtpPacket.fromStream(data);
			// Only a packet that parses extends the idle timeout.
			timer.setDuration(RTP_SESSION_TIMEOUT);

			AdmRtpPacket admRtpPacket = new AdmRtpPacket();
			admRtpPacket.sessionId = sessionId;
			admRtpPacket.cId = cId;
			admRtpPacket.rtpPacket = rtpPacket;

			if (rtpPacketSink != null) {
				// With the defaults the counter cycles from 0 to 50: values 0 to 4 go out full and
				// 5 to 50 as mini packets, so 5 of every 51 packets are full. Payload types above
				// 99 always go full but still advance the counter.
				if (tunnelPacketSent < FULL_INITIAL_PACKETS_COUNT
						|| rtpPacket.payloadType > 99) {
					rtpPacketSink.processRtpPacket(this, admRtpPacket);
				} else {
					AdmMiniRtpPacket miniRtpPacket = new AdmMiniRtpPacket(
							admRtpPacket);
					rtpPacketSink.processMiniRtpPacket(this, miniRtpPacket);
				}
				tunnelPacketSent++;
				if (tunnelPacketSent > MAX_MINI_PACKETS) {
					tunnelPacketSent = 0;
				}
			}

		} catch (Exception e) {
			log.fatal(e.getMessage(), e);
		}
	}

	public void write(RtpPacket packet) {

		try {
			byte[] data = packet.toStream();
			socket.send(new DatagramPacket(data, data.length,
					new InetSocketAddress(forwardAddress, forwardPort)));
		} catch (Exception e) {
			log.fatal(e.getMessage(), e);
		}
	}

	public void processPacket(AdmRtpPacket admRtpPacket) {

		if (lastTunnelPacket == null) {

			// The first full packet from the tunnel registers this session under the cId that
			// packet carries, so lookups by cId find this session.
			rtpSessionManager.cIdToSessionMap.put(admRtpPacket.cId, this);
		}

		this.lastTunnelPacket = admRtpPacket;
		statsCalculator.processRtpPacket(admRtpPacket.rtpPacket);
		write(admRtpPacket.rtpPacket);
	}

	public void processPacket(AdmMiniRtpPacket admMiniRtpPacket) {

		if (lastTunnelPacket != null) {
			lastTunnelPacket.processMiniRtpPacket(admMiniRtpPacket);
			// The timestamp sent is rebuilt from the sequence number, using the estimate learned
			// from full packets.
			lastTunnelPacket.rtpPacket.setTimeStamp(statsCalculator
					.getTimestampForSequence(lastTunnelPacket.rtpPacket
							.getSequenceNumber()));
			write(lastTunnelPacket.rtpPacket);
		} else {
			log.warn(String
					.format("%s --- Received a mini rtp packet without having a full rtp packet",
							toString()));
		}
	}

	public void stop() {
		Timers.getInstance().stopTimer(timer);
		running = false;
		if (socket != null) {
			// Closing the socket makes a blocked receive in run throw, so the loop then sees
			// running false and ends.
			socket.close();
		}
	}

	public void start() {
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	public boolean onTimer(Object data) {
		rtpSessionManager.deallocateRtpSession(sessionId);
		return false;
	}

	@Override
	public String toString() {
		return "RtpSession ["
				+ (sessionId != null ? "sessionId=" + sessionId + ", " : "")
				+ (listenAddress != null ? "listenAddress=" + listenAddress
						+ ", " : "")
				+ "listenPort="
				+ listenPort
				+ ", "
				+ (forwardAddress != null ? "forwardAddress="
						+ forwardAddress + ", " : "")
				+ "forwardPort="
				+ forwardPort
				+ ", "
				+ (tunnelAddress != null ? "tunnelAddress=" + tunnelAddress
						: "") + "]";
	}

	@Override
	public void run() {

		running = true;
		try {
			socket = new DatagramSocket(new InetSocketAddress(listenAddress,
					listenPort));
		} catch (SocketException e) {
			log.fatal(e.getMessage(), e);
			// no socket to receive on: the session ends here and expires as any idle one
			running = false;
		}

		while (running) {

			DatagramPacket packet = new DatagramPacket(receiveData,
					receiveData.length);
			try {
				socket.receive(packet);
				// The receive buffer is reused for every datagram, so each payload is copied out
				// before it is handled.
				byte[] data = new byte[packet.getLength()];
				System.arraycopy(packet.getData(), 0, data, 0, data.length);
				channelRead0(data);
			} catch (Exception e) {
				log.fatal(e.getMessage(), e);
			}
		}
	}
}
