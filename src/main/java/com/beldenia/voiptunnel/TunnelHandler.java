package com.beldenia.voiptunnel;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;

import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

/**
 * The client end of the tunnel to the server: a subclass carries the frames, this class hands
 * what arrives to the user agent (SIP) and to the RTP sessions.
 */
public abstract class TunnelHandler {
	static Logger log = Logger.getLogger(TunnelHandler.class);

	RtpPacketSink rtpPacketSink;
	RtpSessionManager rtpSessionManager;
	ClientTunnel.UdpSipProxy udpSipProxy;
	String localTunnelAddress;
	int localTunnelPort;
	String serverTunnelAddress;
	int serverTunnelPort;
	volatile ClientTunnel.Status status = ClientTunnel.Status.Stopped;

	public TunnelHandler(RtpPacketSink rtpPacketSink, RtpSessionManager rtpSessionManager,
			ClientTunnel.UdpSipProxy udpSipProxy, String localTunnelAddress, int localTunnelPort,
			String serverTunnelAddress, int serverTunnelPort) {
		this.rtpPacketSink = rtpPacketSink;
		this.rtpSessionManager = rtpSessionManager;
		this.udpSipProxy = udpSipProxy;
		this.localTunnelAddress = localTunnelAddress;
		this.localTunnelPort = localTunnelPort;
		this.serverTunnelAddress = serverTunnelAddress;
		this.serverTunnelPort = serverTunnelPort;
	}

	public abstract boolean start();

	public abstract void stop();

	/**
	 * Sends an encoded frame to the server.
	 */
	public abstract void writeAndFlush(byte[] data);

	public abstract void sendKeepAlive();

	/**
	 * Handles one encoded frame from the server.
	 */
	protected void channelRead0(byte[] data) throws Exception {
		AdmPacket packet = AdmPacket.fromBytes(Utils.EnDeCrypt(data, Utils.KEY));
		if (packet instanceof AdmSipPacket) {
			processSipMessage(new String(((AdmSipPacket) packet).content, "UTF-8"));
		} else if (packet instanceof AdmRtpPacket) {
			AdmRtpPacket rtpPacket = (AdmRtpPacket) packet;
			RtpSession rtpSession = rtpSessionManager.get(rtpPacket.sessionId);
			if (rtpSession != null) {
				rtpSession.processPacket(rtpPacket);
			} else {
				log.warn("No RtpSession for " + rtpPacket.sessionId);
			}
		} else if (packet instanceof AdmMiniRtpPacket) {
			AdmMiniRtpPacket miniPacket = (AdmMiniRtpPacket) packet;
			RtpSession rtpSession = rtpSessionManager.get(miniPacket.cId);
			if (rtpSession != null) {
				rtpSession.processPacket(miniPacket);
			} else {
				log.warn("No RtpSession for cId " + miniPacket.cId);
			}
		}
	}

	/**
	 * Sends a SIP message from the server to the user agent: to the address that opened its
	 * session, or, for a request the server starts, to the address its user registered from. The
	 * SDP of a call is pointed at the call's RtpSession, and a REGISTER's 2xx answer updates the
	 * Registrar.
	 */
	void processSipMessage(String sipMessage) throws Exception {
		log.trace("(T)--->" + sipMessage);
		Message message = SipUtils.parseMessage(sipMessage);
		if (message == null) {
			return;
		}
		SessionId sessionId = new SessionId(
				((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId(), "");
		SipSession sipSession = SipSessionManager.getInstance().get(sessionId);
		SimpleNetAddress address = sipSession != null ? sipSession.address : null;
		RtpSession rtpSession = rtpSessionManager.get(sessionId);
		ContentTypeHeader contentType = (ContentTypeHeader) message.getHeader(ContentTypeHeader.NAME);
		boolean sdp = contentType != null && "sdp".equalsIgnoreCase(contentType.getContentSubType());
		if (message instanceof Request) {
			boolean invite = ((Request) message).getMethod().equals(Request.INVITE);
			if (address == null) {
				String user = SipUtils.getToUser(message);
				Registrar.RegistrarEntry entry = user != null ? Registrar.getInstance().get(user) : null;
				if (entry == null) {
					log.warn("No session or registered user for " + sessionId);
					return;
				}
				address = entry.user.location;
				if (invite) {
					SipSessionManager.getInstance().add(sessionId, address);
				} else {
					SipSessionManager.getInstance().add(sessionId, address, ClientTunnel.SESSION_TIMEOUT);
				}
			}
			if (invite && sdp) {
				rtpSession = rtpSessionManager.allocateRtpSession(rtpPacketSink, sessionId,
						new SimpleNetAddress(serverTunnelAddress, serverTunnelPort));
			}
		} else {
			if (address == null) {
				log.warn("Failed to get SipSession for " + sessionId);
				return;
			}
			Response response = (Response) message;
			CSeqHeader cSeq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
			if (cSeq != null && cSeq.getMethod().equals(Request.REGISTER)
					&& response.getStatusCode() / 100 == 2) {
				register(response, address);
			}
		}
		if (rtpSession != null && sdp) {
			SipUtils.replaceMediaAddress(message, rtpSession.listenAddress, rtpSession.listenPort);
		}
		byte[] b = message.toString().getBytes("UTF-8");
		udpSipProxy.writeAndFlush(new DatagramPacket(b, b.length,
				new InetSocketAddress(address.host, address.port)));
	}

	/**
	 * Expires comes from the Contact, else the Expires header, else 3600 (RFC 3261); 0 removes
	 * the user.
	 */
	private void register(Response response, SimpleNetAddress address) {
		String user = SipUtils.getToUser(response);
		if (user == null) {
			return;
		}
		ContactHeader contact = (ContactHeader) response.getHeader(ContactHeader.NAME);
		int expires = contact != null ? contact.getExpires() : -1;
		if (expires < 0) {
			expires = response.getExpires() != null ? response.getExpires().getExpires() : 3600;
		}
		if (expires == 0) {
			Registrar.getInstance().removeUser(user);
		} else {
			Registrar.getInstance().addUser(user, address.host, address.port, expires);
		}
	}
}
