/*
 * Stand-in for the operator's tunnel server at SERVER_TUNNEL_HOST:SERVER_TUNNEL_PORT (TCP): the far
 * end of ClientTunnel/TCPTunnelHandler. Each connection reads the client's frames (Utils.EnDeCrypt
 * over AdmPacket), relays SIP to and from the SIP server over a UDP socket of its own, and relays
 * RTP (full and mini frames) through RtpSessions: the SDP the client sends is pointed at a session
 * here, and the session sends to the media address the far end's SDP names, and back. It sits in
 * this package for the framing's package-private members (StandIns in com.beldenia.stubs starts it).
 */
package com.beldenia.voiptunnel;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import gov.nist.javax.sip.parser.StringMsgParser;

import javax.sip.header.CallIdHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;

public class TunnelServerStandIn implements Runnable {
    // below the ephemeral range, so no socket the system hands out holds one
    static final int RTP_PORT_BASE = 20000, RTP_PORTS_PER_CONNECTION = 100;
    private final ServerSocket server;
    private final InetSocketAddress sipServer;
    private final String host;
    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    private int connectionCount;

    public TunnelServerStandIn(int port, InetSocketAddress sipServer) throws Exception {
        this.sipServer = sipServer;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        host = server.getInetAddress().getHostAddress();
        new Thread(this, "tunnel-stand-in").start();
    }

    public void stop() {
        try {
            server.close();
        } catch (Exception e) {
            // closed
        }
        for (Connection c : connections)
            c.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                int base = RTP_PORT_BASE + (connectionCount++ % 50) * RTP_PORTS_PER_CONNECTION;
                connections.add(new Connection(socket, base));
            } catch (Exception e) {
                // closed
            }
        }
    }

    /** One client: its TCP frames, its UDP socket towards the SIP server, its RTP sessions. */
    class Connection implements RtpPacketSink {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        final DatagramSocket udp;
        final RtpSessionManager rtp;

        Connection(Socket socket, int rtpBase) throws Exception {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            rtp = new RtpSessionManager(host, rtpBase, rtpBase + RTP_PORTS_PER_CONNECTION - 2);
            new Thread(this::readTunnel, "tunnel-in").start();
            new Thread(this::readSip, "tunnel-sip").start();
        }

        void close() {
            connections.remove(this);
            try {
                socket.close();
            } catch (Exception e) {
                // closed
            }
            udp.close();
            rtp.stop();
        }

        void readTunnel() {
            try {
                while (true) {
                    byte[] header = new byte[4];
                    in.readFully(header);
                    int length = AdmPacket.neededBytes(Utils.EnDeCrypt(header, Utils.KEY));
                    if (length < header.length)
                        break;
                    byte[] frame = new byte[length];
                    System.arraycopy(header, 0, frame, 0, header.length);
                    in.readFully(frame, header.length, length - header.length);
                    AdmPacket packet = AdmPacket.fromBytes(Utils.EnDeCrypt(frame, Utils.KEY));
                    if (packet instanceof AdmSipPacket) {
                        fromClient(new String(((AdmSipPacket) packet).content, StandardCharsets.UTF_8));
                    } else if (packet instanceof AdmRtpPacket) {
                        RtpSession session = rtp.get(((AdmRtpPacket) packet).sessionId);
                        if (session != null && session.forwardAddress != null)
                            session.processPacket((AdmRtpPacket) packet);
                    } else if (packet instanceof AdmMiniRtpPacket) {
                        RtpSession session = rtp.get(((AdmMiniRtpPacket) packet).cId);
                        if (session != null && session.forwardAddress != null)
                            session.processPacket((AdmMiniRtpPacket) packet);
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
            close();
        }

        /** SIP from the client: its SDP pointed at an RtpSession here, then on to the SIP server. */
        void fromClient(String text) {
            try {
                Message message = parse(text.getBytes(StandardCharsets.UTF_8));
                if (message == null)
                    return;
                RtpSession session = session(message);
                if (session != null)
                    SipUtils.replaceMediaAddress(message, session.listenAddress, session.listenPort);
                byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(data, data.length, sipServer));
            } catch (Exception e) {
                e.printStackTrace(); // a message that does not parse is dropped
            }
        }

        /** SIP from the SIP server: the far end's media address noted, the message sent on as is. */
        void readSip() {
            byte[] buffer = new byte[65535];
            while (!udp.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    byte[] data = new byte[packet.getLength()];
                    System.arraycopy(buffer, 0, data, 0, data.length);
                    Message message = parse(data);
                    if (message == null)
                        continue;
                    RtpSession session = session(message);
                    SimpleNetAddress media = session == null ? null : SipUtils.getMediaAddress(message);
                    if (media != null) {
                        session.forwardAddress = media.host;
                        session.forwardPort = media.port;
                    }
                    write(new AdmSipPacket(data).toBytes());
                } catch (Exception e) {
                    // closed
                }
            }
        }

        /**
         * Parsed by JAIN-SIP's own parser, not SipUtils.parseMessage: under Robolectric SipFactory
         * (javax.sip, outside the sandbox) makes message factories of another class loader.
         */
        Message parse(byte[] data) throws Exception {
            return new StringMsgParser().parseSIPMessage(data, true, false, null);
        }

        /** The call's RtpSession when the message carries SDP; a BYE or CANCEL lets it expire. */
        RtpSession session(Message message) {
            SessionId id = new SessionId(((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId(), "");
            if (message instanceof Request && (((Request) message).getMethod().equals(Request.BYE)
                    || ((Request) message).getMethod().equals(Request.CANCEL)))
                rtp.deallocateRtpSessionAfter(id, ClientTunnel.SESSION_TIMEOUT);
            ContentTypeHeader type = (ContentTypeHeader) message.getHeader(ContentTypeHeader.NAME);
            if (type == null || !"sdp".equalsIgnoreCase(type.getContentSubType()))
                return null;
            return rtp.allocateRtpSession(this, id, null);
        }

        void write(byte[] frame) {
            try {
                synchronized (out) {
                    out.write(Utils.EnDeCrypt(frame, Utils.KEY));
                    out.flush();
                }
            } catch (Exception e) {
                close();
            }
        }

        @Override
        public void processRtpPacket(RtpSession rtpSession, AdmRtpPacket admRtpPacket) {
            write(admRtpPacket.toBytes());
        }

        @Override
        public void processMiniRtpPacket(RtpSession rtpSession, AdmMiniRtpPacket admMiniRtpPacket) {
            write(admMiniRtpPacket.toBytes());
        }
    }
}
