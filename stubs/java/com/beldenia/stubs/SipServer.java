/*
 * Stand-in for the operator's SIP server at SERVER_SIP_HOST:SERVER_SIP_PORT (UDP), as SipService's
 * user agent and the tunnel server reach it:
 * - a registrar that checks digest passwords against the store's accounts (user "login$company",
 *   as MyApp.login builds it) and keeps bindings until they expire;
 * - a proxy: an INVITE to a registered user goes to the address that user registered from, with
 *   this server's Via and Record-Route, and the dialog's later requests and all responses follow;
 * - the far end of any other number: it rings, answers 200 with SDP, echoes RTP back to the media
 *   address of the caller's SDP, logs the DTMF digits that INFO carries (Store.dtmf), and takes
 *   BYE and CANCEL.
 * Responses go to the address each request came from (received/rport on its Via).
 */
package com.beldenia.stubs;

import gov.nist.javax.sip.header.Authorization;
import gov.nist.javax.sip.header.ContentType;
import gov.nist.javax.sip.header.Route;
import gov.nist.javax.sip.header.SIPHeader;
import gov.nist.javax.sip.header.SIPHeaderList;
import gov.nist.javax.sip.header.Via;
import gov.nist.javax.sip.message.SIPMessage;
import gov.nist.javax.sip.message.SIPRequest;
import gov.nist.javax.sip.message.SIPResponse;
import gov.nist.javax.sip.parser.StringMsgParser;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sip.address.SipURI;

class SipServer implements Runnable {
    static final String REALM = "stand-in";
    static final long RING_MILLIS = 1000;
    private static final String BRANCH = "z9hG4bKsb";
    private final Store store;
    private final DatagramSocket socket;
    private final String host;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Map<String, Dialog> dialogs = new ConcurrentHashMap<String, Dialog>();
    private final Map<String, Echo> echoes = new ConcurrentHashMap<String, Echo>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final SecureRandom random = new SecureRandom();

    /** A proxied call: where each side is reached. */
    private static class Dialog {
        final String callerTag, calleeContact;
        final InetSocketAddress caller, callee;

        Dialog(String callerTag, InetSocketAddress caller, String calleeContact, InetSocketAddress callee) {
            this.callerTag = callerTag;
            this.caller = caller;
            this.calleeContact = calleeContact;
            this.callee = callee;
        }
    }

    private final Thread reader;

    SipServer(Store store, int port) throws Exception {
        this.store = store;
        // The socket is UDP on the loopback address only, unlike a networked SIP server, so
        // clients must be pointed at the address this server reports.
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        host = socket.getLocalAddress().getHostAddress();
        reader = new Thread(this, "sip-stand-in");
        reader.start();
    }

    InetSocketAddress address() {
        return (InetSocketAddress) socket.getLocalSocketAddress();
    }

    void stop() {
        socket.close();
        try {
            reader.join(2000); // the port is free once the receiving thread has left the socket
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        timer.shutdownNow();
        for (Echo echo : echoes.values())
            echo.end();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(buffer, 0, data, 0, data.length);
                if (new String(data, StandardCharsets.UTF_8).trim().length() == 0)
                    continue; // keep-alive
                SIPMessage message = new StringMsgParser().parseSIPMessage(data, true, false, null);
                InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
                if (message instanceof SIPRequest)
                    onRequest((SIPRequest) message, from);
                else
                    onResponse((SIPResponse) message);
            } catch (Exception e) {
                if (!socket.isClosed())
                    e.printStackTrace();
            }
        }
    }

    synchronized void send(SIPMessage message, InetSocketAddress to) {
        try {
            byte[] data = message.encode().getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SIPResponse reply(SIPRequest request, int status, String toTag, InetSocketAddress to) throws Exception {
        SIPResponse response = request.createResponse(status);
        if (status > 100 && response.getToTag() == null)
            response.setToTag(toTag);
        send(response, to);
        return response;
    }

    private String tag() {
        return new BigInteger(48, random).toString(36);
    }

    private void onRequest(SIPRequest request, InetSocketAddress from) throws Exception {
        Via via = request.getTopmostVia();
        via.setReceived(from.getAddress().getHostAddress());
        via.setParameter("rport", String.valueOf(from.getPort()));
        String method = request.getMethod(), callId = request.getCallId().getCallId();
        Dialog dialog = dialogs.get(callId);
        Echo echo = echoes.get(callId);
        if (method.equals("REGISTER")) {
            register(request, from);
        } else if (dialog != null) {
            forward(request, dialog);
        } else if (echo != null) {
            echo.onRequest(request, from);
        } else if (method.equals("INVITE") && request.getToTag() == null) {
            String user = ((SipURI) request.getRequestURI()).getUser();
            Store.Binding callee = user == null ? null : store.binding(user.replace("%24", "$"));
            if (callee != null) {
                dialog = new Dialog(request.getFromTag(), from, callee.contact, callee.source);
                dialogs.put(callId, dialog);
                // addressed to the callee's own user name, as the user agent registered it
                ((SipURI) request.getTo().getAddress().getURI()).setUser(callee.account.sipUser());
                request.addFirst(header("Record-Route: <sip:" + host + ":" + socket.getLocalPort() + ";lr>"));
                forward(request, dialog);
            } else {
                // An INVITE to a user with no live binding is not routed anywhere: an Echo rings
                // for RING_MILLIS and then answers it itself, where an operator's server would
                // carry the call on to the dialled number.
                new Echo(request, from);
            }
        } else if (!method.equals("ACK")) {
            reply(request, 481, tag(), from);
        }
    }

    /** Sends a request of a proxied call on to the other side, through this server's Via. */
    private void forward(SIPRequest request, Dialog dialog) throws Exception {
        Route route = request.getRouteHeaders() == null ? null : (Route) request.getRouteHeaders().getFirst();
        if (route != null && ((SipURI) route.getAddress().getURI()).getPort() == socket.getLocalPort())
            request.removeFirst(Route.NAME);
        boolean fromCaller = dialog.callerTag.equals(request.getFromTag());
        if (request.getMethod().equals("INVITE") && request.getToTag() == null || request.getMethod().equals("CANCEL"))
            request.setRequestURI(new StringMsgParser().parseSIPUrl(dialog.calleeContact));
        request.addFirst(header("Via: SIP/2.0/UDP " + host + ":" + socket.getLocalPort()
                + ";branch=" + BRANCH + Integer.toHexString(request.getTopmostVia().getBranch().hashCode())));
        if (request.getMethod().equals("BYE"))
            dialogs.remove(request.getCallId().getCallId());
        send(request, fromCaller ? dialog.callee : dialog.caller);
    }

    /** A response to a forwarded request: drop this server's Via and send it to the next one. */
    private void onResponse(SIPResponse response) {
        Via top = response.getTopmostVia();
        if (top == null || top.getBranch() == null || !top.getBranch().startsWith(BRANCH))
            return;
        response.removeFirst(Via.NAME);
        Via next = response.getTopmostVia();
        if (next == null)
            return;
        String to = next.getReceived() != null ? next.getReceived() : next.getHost();
        int port = next.getRPort() > 0 ? next.getRPort() : next.getPort() > 0 ? next.getPort() : 5060;
        send(response, new InetSocketAddress(to, port));
    }

    private void register(SIPRequest request, InetSocketAddress from) throws Exception {
        Authorization auth = request.getAuthorization();
        String user = String.valueOf(((SipURI) request.getTo().getAddress().getURI()).getUser()).replace("%24", "$");
        if (auth == null || !nonces.contains(auth.getNonce())) {
            String nonce = tag() + tag();
            nonces.add(nonce);
            SIPResponse challenge = request.createResponse(401);
            challenge.setToTag(tag());
            challenge.setHeader(header("WWW-Authenticate: Digest realm=\"" + REALM
                    + "\", nonce=\"" + nonce + "\", algorithm=MD5"));
            send(challenge, from);
            return;
        }
        Store.Account account = store.bySipUser(auth.getParameter("username"));
        if (account == null || !account.sipUser().equals(user) || !digestMatches(auth, account.password, "REGISTER")) {
            reply(request, 403, tag(), from);
            return;
        }
        int expires = request.getExpires() != null ? request.getExpires().getExpires() : 3600;
        gov.nist.javax.sip.header.Contact contact = (gov.nist.javax.sip.header.Contact) request.getHeader("Contact");
        if (contact != null && contact.getExpires() >= 0)
            expires = contact.getExpires();
        if (contact != null && !contact.isWildCard())
            store.bind(account, contact.getAddress().getURI().toString(), from, expires);
        else if (expires == 0)
            store.bind(account, null, from, 0);
        SIPResponse ok = request.createResponse(200);
        ok.setToTag(tag());
        if (contact != null && expires > 0) {
            contact.setExpires(expires);
            ok.setHeader(contact);
        }
        send(ok, from);
    }

    /** One header from its text. */
    static SIPHeader header(String text) throws Exception {
        SIPHeader header = StringMsgParser.parseSIPHeader(text + "\r\n");
        return header instanceof SIPHeaderList ? (SIPHeader) ((SIPHeaderList<?>) header).getFirst() : header;
    }

    static boolean digestMatches(Authorization auth, String password, String method) throws Exception {
        String ha1 = md5(auth.getParameter("username") + ":" + auth.getRealm() + ":" + password);
        String ha2 = md5(method + ":" + auth.getParameter("uri"));
        String qop = auth.getQop();
        String expected = qop == null ? md5(ha1 + ":" + auth.getNonce() + ":" + ha2)
                : md5(ha1 + ":" + auth.getNonce() + ":" + auth.getParameter("nc") + ":" + auth.getCNonce() + ":" + qop + ":" + ha2);
        return expected.equalsIgnoreCase(auth.getResponse());
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    /** The far end of a number no one registered: rings, answers, echoes RTP, logs DTMF. */
    private class Echo implements Runnable {
        final SIPRequest invite;
        final InetSocketAddress caller;
        final String callId, toTag = tag();
        final DatagramSocket rtp;
        volatile InetSocketAddress media;
        SIPResponse last;
        boolean answered, ended;

        Echo(SIPRequest invite, InetSocketAddress caller) throws Exception {
            this.invite = invite;
            this.caller = caller;
            callId = invite.getCallId().getCallId();
            rtp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            media = media(invite);
            echoes.put(callId, this);
            new Thread(this, "echo-" + callId).start();
            synchronized (this) {
                last = reply(invite, 180, toTag, caller);
            }
            timer.schedule(this::answer, RING_MILLIS, TimeUnit.MILLISECONDS);
        }

        synchronized void answer() {
            if (answered || ended)
                return;
            answered = true;
            try {
                last = withSdp(invite.createResponse(200));
                send(last, caller);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SIPResponse withSdp(SIPResponse response) throws Exception {
            response.setToTag(toTag);
            String user = ((SipURI) invite.getRequestURI()).getUser();
            response.setHeader(header("Contact: <sip:" + user + "@" + host + ":" + socket.getLocalPort() + ">"));
            response.setContent(answerSdp(invite), new ContentType("application", "sdp"));
            return response;
        }

        synchronized void onRequest(SIPRequest request, InetSocketAddress from) throws Exception {
            String method = request.getMethod();
            if (method.equals("INVITE") && request.getToTag() == null) {
                send(last, from); // a retransmission
            } else if (method.equals("INVITE")) {
                InetSocketAddress changed = media(request);
                if (changed != null)
                    media = changed;
                send(withSdp(request.createResponse(200)), from);
            } else if (method.equals("CANCEL")) {
                reply(request, 200, toTag, from);
                if (!answered) {
                    reply(invite, 487, toTag, caller);
                    end();
                }
            } else if (method.equals("BYE")) {
                reply(request, 200, toTag, from);
                end();
            } else if (method.equals("INFO")) {
                String digit = dtmf(request);
                if (digit != null)
                    store.dtmf.add(digit);
                reply(request, 200, toTag, from);
            } else if (!method.equals("ACK")) {
                reply(request, 200, toTag, from);
            }
        }

        synchronized void end() {
            ended = true;
            echoes.remove(callId, this);
            rtp.close();
        }

        @Override
        public void run() {
            byte[] buffer = new byte[2048];
            while (!rtp.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    rtp.receive(packet);
                    if (media != null)
                        rtp.send(new DatagramPacket(buffer, packet.getLength(), media));
                } catch (Exception e) {
                    // closed
                }
            }
        }

        /** The SDP answer: this server's RTP port with every payload type of the offer. */
        String answerSdp(SIPRequest offer) {
            String sdp = offer.getRawContent() == null ? "" : new String(offer.getRawContent(), StandardCharsets.UTF_8);
            StringBuilder formats = new StringBuilder(), attributes = new StringBuilder();
            for (String line : sdp.split("\r?\n")) {
                if (line.startsWith("m=audio ")) {
                    String[] f = line.trim().split(" ");
                    for (int i = 3; i < f.length; i++)
                        formats.append(' ').append(f[i]);
                } else if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:")) {
                    attributes.append(line.trim()).append("\r\n");
                }
            }
            if (formats.length() == 0)
                formats.append(" 0");
            return "v=0\r\no=- " + rtp.getLocalPort() + " 1 IN IP4 " + host + "\r\ns=stand-in\r\nc=IN IP4 " + host
                    + "\r\nt=0 0\r\nm=audio " + rtp.getLocalPort() + " RTP/AVP" + formats + "\r\n" + attributes + "a=sendrecv\r\n";
        }
    }

    /** The media address of a message's SDP: its c= address and m=audio port; null without SDP. */
    static InetSocketAddress media(SIPMessage message) {
        if (message.getRawContent() == null)
            return null;
        String address = null;
        int port = -1;
        for (String line : new String(message.getRawContent(), StandardCharsets.UTF_8).split("\r?\n")) {
            if (line.startsWith("c=IN IP4 ") && address == null)
                address = line.substring(9).trim();
            else if (line.startsWith("m=audio "))
                port = Integer.parseInt(line.split(" ")[1]);
        }
        return address == null || port <= 0 ? null : new InetSocketAddress(address, port);
    }

    /** The digit an INFO carries: "Signal=5" (application/dtmf-relay) or a bare digit (application/dtmf). */
    static String dtmf(SIPRequest info) {
        if (info.getRawContent() == null)
            return null;
        for (String line : new String(info.getRawContent(), StandardCharsets.UTF_8).split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("Signal="))
                return line.substring(7).trim();
            if (line.matches("[0-9*#A-D]"))
                return line;
        }
        return null;
    }
}
