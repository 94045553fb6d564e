/*
 * Client side of a SIP/RTP tunnel, held as a single instance. It listens for SIP over UDP,
 * allocates RTP relay sessions and carries both over a TCP tunnel to a server. start creates the
 * UDP SIP proxy, the RtpSessionManager and the TCPTunnelHandler in that order and backs out if the
 * proxy or the handler fails; stop tears them down. SIP messages read by UdpSipProxy, and RTP
 * packets handed back through the RtpPacketSink callbacks, are framed as Adm packets, passed
 * through Utils.EnDeCrypt with Utils.KEY, and written to the tunnel handler.
 */
package com.beldenia.voiptunnel;

import javax.sip.message.Message;

import gov.nist.javax.sip.header.CSeq;
import gov.nist.javax.sip.header.CallID;
import gov.nist.javax.sip.message.SIPRequest;
import gov.nist.javax.sip.message.SIPResponse;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class ClientTunnel implements RtpSessionLifeCycleListener, RtpPacketSink, TimerNotifiable  {
	static Logger log = Logger.getLogger(ClientTunnel.class);
	private String sipListenAddress;
	private int sipListenPort;
    String localTunnelAddress;
    int localTunnelPort;
    String serverTunnelAddress;
	Integer serverTunnelPort;
	private String rtpListenAddress;
	private int rtpPortStart;
	private int rtpPortEnd;
	RtpSessionManager rtpSessionManager;
	UdpSipProxy udpSipProxy;
	TunnelHandler tunnelHandler;
    /**
     * Timeouts passed to SipSessionManager for REGISTER and for other non-INVITE requests.
     * SESSION_TIMEOUT also delays the release of an RTP session after a BYE or CANCEL.
     */
    static public long REGISTER_SESSION_TIMEOUT = 32000;
    static public long SESSION_TIMEOUT = 32000;

    public enum Status {
		Stopped, Starting, Started, Stopping
	}

	Status  status = Status.Stopped;
    Timers.Timer keepAliveTimer;

    public Status getStatus() {
		return status;
	}

	/**
	 * Holder idiom: the instance is created the first time getInstance touches this class, and JVM
	 * class initialization runs that creation once.
	 */
	private static class SingletonHolder {
		private static ClientTunnel instance = new ClientTunnel();
	}

	private  ClientTunnel() {
	}

	public static ClientTunnel getInstance() {
		return SingletonHolder.instance;
	}

    /**
     * Starts a sip proxy to receive sip messages and a tcp tunnel to forward
     * sip messages over the tunnel.
     * @param sipListenAddress The listen address for the sip proxy
     * @param sipListenPort The listen port for the sip proxy
     * @param localTunnelAddress The local address used by the tunnel handler.
     * @param localTunnelPort The local port used by the tunnel handler.
     * @param serverTunnelAddress The address of the tunnel server, for the client to connect to.
     * @param serverTunnelPort The port to connect to
     * @param rtpListenAddress The RTP listen address for allocation rtp sessions.
     * @param rtpPortStart The first port of the RTP port range
     * @param rtpPortEnd The last port of the RTP port range
     */
 	public synchronized boolean start(String sipListenAddress, int sipListenPort, String localTunnelAddress, int localTunnelPort, String serverTunnelAddress,
									  int serverTunnelPort, String rtpListenAddress, int rtpPortStart, int rtpPortEnd) {
        // Only a fully stopped tunnel may start. A call while Starting or Started returns false
        // and leaves the running parts alone.
        if(status != Status.Stopped) {
            log.warn(String.format("Starting .. Invalid state (%s)", status));
            return false;
        }
        this.localTunnelAddress = localTunnelAddress;
        this.localTunnelPort = localTunnelPort;
 		this.serverTunnelAddress = serverTunnelAddress;
		this.serverTunnelPort = serverTunnelPort;

		this.sipListenAddress = sipListenAddress;
		this.sipListenPort = sipListenPort;

		this.rtpListenAddress = rtpListenAddress;
		this.rtpPortStart = rtpPortStart;
        this.rtpPortEnd = rtpPortEnd;

        status = Status.Starting;

		udpSipProxy = new UdpSipProxy(sipListenAddress,  sipListenPort);
		if(!udpSipProxy.start()) {
            log.warn("Failed to start SIP proxy");
            status = Status.Stopped;
            return false;
        }

        // Registering this object means a removed RTP session also drops the matching SIP session.
        rtpSessionManager = new RtpSessionManager(rtpListenAddress, rtpPortStart, rtpPortEnd);
        rtpSessionManager.addRtpSessionLifeCycleListener(this);

		// The handler gets the RTP manager and the SIP proxy so traffic from the server can reach
		// them. If the handler fails, the proxy is stopped again and status returns to Stopped.
		tunnelHandler = new TCPTunnelHandler(this, rtpSessionManager, udpSipProxy, localTunnelAddress, localTunnelPort, serverTunnelAddress, serverTunnelPort);
        if(!tunnelHandler.start()) {
            status = Status.Stopped;
            udpSipProxy.stop();
            log.warn("Failed to start tunnel handler");
            return false;
        }

        // Started is set before the keepalive timer is armed; stop cancels the timer.
        status = Status.Started;

        //
        // Schedule timer to send keepalive
        //
        keepAliveTimer = Timers.getInstance().startTimer(this, 10000, false, null);

        return true;
	}

	/**
	 * Acts only from Started; in any other state the call does nothing.
	 */
	public synchronized void stop() {
        if(status == Status.Started) {
            status = Status.Stopped;
            udpSipProxy.stop();
            tunnelHandler.stop();
            rtpSessionManager.stop();
            Timers.getInstance().stopTimer(keepAliveTimer);
        }
	}

    /**
     * Keeps SIP and RTP state in step: the SIP session with the same id as the removed RTP session
     * is removed too.
     */
    @Override
    public void rtpSessionRemoved(RtpSession rtpSession) {
        SipSessionManager.getInstance().remove(rtpSession.sessionId);
    }

    @Override
    public void rtpSessionAdded(RtpSession rtpSession) {

    }

    /**
     * Each full RTP packet from a local session is framed and sent to the server.
     */
    @Override
    public void processRtpPacket(RtpSession rtpSession, AdmRtpPacket rtpPacket) {
        //
        // send to server tunnel
        //
        tunnelHandler.writeAndFlush(  Utils.EnDeCrypt(rtpPacket.toBytes(), Utils.KEY) );
    }

    /**
     * Same as processRtpPacket, but for MINI_RTP frames, which omit the session id.
     */
    @Override
    public void processMiniRtpPacket(RtpSession rtpSession, AdmMiniRtpPacket miniRtpPacket) {
        tunnelHandler.writeAndFlush(  Utils.EnDeCrypt(miniRtpPacket.toBytes(), Utils.KEY) );
     }

    @Override
    public boolean onTimer(Object data) {
        tunnelHandler.sendKeepAlive();
        return false;
    }

    /**
     * Non-static inner class, so it reads the enclosing tunnel's tunnelHandler, rtpSessionManager
     * and server address directly. Its own status shadows the outer one and is volatile because
     * stop runs on a different thread from the receive loop.
     */
    public class UdpSipProxy implements Runnable {
		volatile Status status = Status.Stopped;
        DatagramSocket socket = null;
        /**
         * Receive buffer reused for every datagram; DatagramSocket.receive truncates datagrams
         * longer than 2048 bytes.
         */
        byte[] receiveData = new byte[2048];
        String address;
        Integer port;

        public UdpSipProxy(String address, int port) {
			this.address = address;
			this.port = port;
		}

		public void writeAndFlush(DatagramPacket datagramPacket) {
            try {
                socket.send(datagramPacket);
            } catch (IOException e) {
                log.fatal(e.getMessage(), e);
            }
        }

        protected void channelRead0(DatagramPacket packet) throws Exception {
            // Copies only the received length out of the shared buffer, because the next receive
            // overwrites it.
            byte[] data = new byte[packet.getLength()];
            System.arraycopy(packet.getData(), 0, data, 0, data.length);
            String sipMessage = new String(data, "UTF-8");
            log.trace("(U)--->" + sipMessage);
            if(sipMessage.trim().length() == 0) {
                return;
            }
            Message message = SipUtils.parseMessage(sipMessage);
            CallID callId;
            if(message ==  null) {
                return;
            } else if(message instanceof SIPRequest) {
                // Requests pass through SipUtils.addRecordRoute with this proxy's address and port
                // before being sent on.
                message = SipUtils.addRecordRoute(message, address, port);
                SIPRequest request = (SIPRequest) message;
                callId = (CallID) request.getHeader("Call-ID");
                // SIP sessions are keyed by Call-ID alone, with an empty second part.
                SessionId sessionId = new SessionId(callId.getCallId(), "");
                SimpleNetAddress senderAddress = new SimpleNetAddress((InetSocketAddress)packet.getSocketAddress());
                String method = request.getMethod();
                // An INVITE records the sender without an explicit timeout. If
                // SipUtils.getMediaAddress finds an address, an RTP session is allocated whose
                // peer is the tunnel server and whose forward target is that media address.
                if(method.equals("INVITE")) {
                    SipSessionManager.getInstance().add(sessionId, senderAddress);
                    SimpleNetAddress rtpAddress = SipUtils.getMediaAddress(message);
                    if(rtpAddress != null) {
                        RtpSession rtpSession = rtpSessionManager.allocateRtpSession(ClientTunnel.this, sessionId,
                                new SimpleNetAddress(serverTunnelAddress, serverTunnelPort.intValue()));
                        rtpSession.forwardAddress = rtpAddress.host;
                        rtpSession.forwardPort = rtpAddress.port;
                    }
                } else if(method.equals("REGISTER")) {
                    SipSessionManager.getInstance().add(sessionId, senderAddress, REGISTER_SESSION_TIMEOUT);
                } else {
                    SipSessionManager.getInstance().add(sessionId, senderAddress, SESSION_TIMEOUT);
                }
                // The request is encoded again after the header change, then framed as SIP and
                // sent.
                AdmSipPacket ap = new AdmSipPacket(request.encode().getBytes("UTF-8"));
                tunnelHandler.writeAndFlush(Utils.EnDeCrypt(ap.toBytes(), Utils.KEY));
            } else { // Response
                SIPResponse response = (SIPResponse)message;
                callId = (CallID) message.getHeader("Call-ID");
                SessionId sessionId = new SessionId(callId.getCallId(), "");
                // Responses for an unknown Call-ID are logged and not forwarded.
                if(SipSessionManager.getInstance().get(sessionId) == null) {
                    log.warn("Failed to get SipSession for " + callId.getCallId());
                } else {
                    CSeq cSeq = (CSeq) response.getHeader("CSeq");
                    if(cSeq != null) {
                        String method = cSeq.getMethod();
                        // Only status codes below 400 change RTP state. For example, a 200 to BYE
                        // schedules the RTP session's release after SESSION_TIMEOUT, while a 486
                        // to INVITE leaves it untouched.
                        if(response.getStatusCode() < 400) {
                            if(method.equals("BYE") || method.equals("CANCEL")) {
                                rtpSessionManager.deallocateRtpSessionAfter(sessionId, ClientTunnel.SESSION_TIMEOUT);
                            } else if(method.equals("INVITE")) {
                                // A media address in the INVITE response replaces the forward
                                // target taken from the request.
                                SimpleNetAddress mediaAddress = SipUtils.getMediaAddress(response);
                                if(mediaAddress != null) {
                                    RtpSession rtpSession = rtpSessionManager.get(sessionId);
                                    if(rtpSession != null) {
                                        rtpSession.forwardAddress = mediaAddress.host;
                                        rtpSession.forwardPort = mediaAddress.port;
                                    }
                                }
                            }
                        }
                    }
                    AdmSipPacket ap = new AdmSipPacket(response.encode().getBytes("UTF-8"));
                    tunnelHandler.writeAndFlush(Utils.EnDeCrypt(ap.toBytes(), Utils.KEY));
                }
            }
        }

        /**
         * A bind failure returns false so ClientTunnel.start can abort; each successful call
         * starts a new receive thread.
         */
        public synchronized boolean start() {
            try {
                socket = new DatagramSocket(new InetSocketAddress(address, port.intValue()));
            } catch (SocketException e) {
                log.fatal(e.getMessage(), e);
                return false;
            }
            status = Status.Started;
            Thread thread = new Thread(this);
            thread.start();
            return true;
        }

        /**
         * Closing the socket makes a blocked receive throw, after which run sees Stopped and
         * exits.
         */
        public synchronized void stop() {
			status = Status.Stopped;
            if(socket != null) {
                socket.close();
            }
        }

        @Override
        public void run() {
            while(status == Status.Started) {
                DatagramPacket packet = new DatagramPacket(receiveData, receiveData.length);
                try {
                    if(socket == null) {
                        continue;
                    }
                    socket.receive(packet);
                    // Any exception from receiving or handling a datagram is logged, and the loop
                    // moves on to the next datagram.
                    channelRead0(packet);
                } catch (Exception e) {
                    log.fatal(e.getMessage(), e);
                }
            }
        }
    }

}
