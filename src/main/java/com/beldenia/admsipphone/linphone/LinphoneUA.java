/*
 * Every public action queues a task through run() onto a single worker thread, which holds this
 * object's lock. The SIP stack's request, response and timeout callbacks are synchronized on the
 * same lock, so account, calls and cseq are only touched by one thread at a time. Each client
 * transaction carries its Account or Call as application data, and that is how responses and
 * timeouts find their way back. addAccount starts the stack lazily and must come first, because
 * makeCall returns without doing anything while there is no account. stopIfIdle shuts the stack
 * down once there is no account and no call left.
 */
package com.beldenia.admsipphone.linphone;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;

import com.beldenia.admsipphone.CallInfo;
import com.beldenia.admsipphone.SipEventListener;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.sdp.Connection;
import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderAddress;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

/**
 * The SIP user agent of both apps, on JAIN-SIP (UDP). One account registers with digest
 * authentication; calls go out and come in with an SDP offer/answer for the one codec named;
 * DTMF goes to the far end as SIP INFO. Media is a stand-in for the microphone and speaker: RTP
 * of silence is sent to the port the far end's SDP names, and what arrives is dropped.
 * Events reach the listeners on the main thread, with the call's Call-ID; network work runs on a
 * worker thread.
 */
public class LinphoneUA implements SipListener {
	static Logger log = Logger.getLogger(LinphoneUA.class);
	/**
	 * Static RTP payload numbers. Any codec name missing from this map gets 96, which is then used
	 * in our SDP and looked for in the far end's format list.
	 */
	static final Map<String, Integer> PAYLOAD_TYPES = Map.of("PCMU", 0, "GSM", 3, "PCMA", 8,
			"G722", 9, "G729", 18);
	// call states: offered (ringing in, or sent out), early (a provisional answer came),
	// answered (our 200 is sent, the ACK not yet in), confirmed
	static final int OFFERED = 0, EARLY = 1, ANSWERED = 2, CONFIRMED = 3;

	/**
	 * One registration. callId is reused for every REGISTER of the account, so refreshes and the
	 * final unregister all target one binding. contactHost and contactPort start as the local
	 * address and listening port, and registered() may replace them with what the server saw.
	 */
	static class Account {
		String login, password, domain, proxy, callId;
		int port, expires, contactPort;
		// nat: the server is reached straight over the network, not through the tunnel on
		// loopback: Via asks for rport and the Contact takes the address the server saw
		boolean nat;
		String local, contactHost;
	}

	/**
	 * One call, stored in calls under id, which is its SIP Call-ID. Outgoing calls (out) use ct.
	 * Incoming calls use st and tag, where tag is our To tag. rtp is the call's own UDP socket,
	 * and its local port goes into our SDP. remote is filled in from the far end's SDP.
	 */
	static class Call {
		String id, tag;
		boolean out;
		int state = OFFERED;
		Request invite;
		ClientTransaction ct;
		ServerTransaction st;
		Dialog dialog;
		DatagramSocket rtp;
		InetSocketAddress remote;
	}

	/**
	 * Lets run() take lambdas that throw checked exceptions; run() logs whatever they throw.
	 */
	interface Task {
		void run() throws Exception;
	}

	Context context;
	String codec;
	int payloadType;
	int ringId;
	String userAgent;
	Handler mainHandler;
	/**
	 * At most one thread, and an idle thread exits after 10 s. With the unbounded queue, tasks run
	 * one at a time in the order they were submitted.
	 */
	ExecutorService worker = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	AudioManager audioManager;
	ToneGenerator toneGenerator;
	MediaPlayer ringer;
	/**
	 * The call whose ring tone is playing, or null when nothing rings.
	 */
	Call ringing;
	List<SipEventListener> listeners = new CopyOnWriteArrayList<SipEventListener>();
	AddressFactory addressFactory;
	HeaderFactory headerFactory;
	MessageFactory messageFactory;
	SipStack stack;
	SipProvider provider;
	ListeningPoint listeningPoint;
	Account account;
	/**
	 * Insertion order makes the last value the newest call, which terminateCall and sendDtmf rely
	 * on.
	 */
	LinkedHashMap<String, Call> calls = new LinkedHashMap<String, Call>();
	/**
	 * One counter shared by every request this agent sends, including authorized retries. It is
	 * pre-incremented, so the first request carries 1.
	 */
	long cseq;
	Random random = new Random();

	public LinphoneUA(Context context, String codec) throws Exception {
		this.context = context;
		this.codec = codec;
		// For example, "PCMA" gives 8 and a name outside the map gives 96.
		payloadType = PAYLOAD_TYPES.getOrDefault(codec, 96);
		mainHandler = new Handler(context.getMainLooper());
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		SipFactory factory = SipFactory.getInstance();
		// Selects the NIST implementation of JAIN-SIP for the factories and for the stack created
		// in start().
		factory.setPathName("gov.nist");
		addressFactory = factory.createAddressFactory();
		headerFactory = factory.createHeaderFactory();
		messageFactory = factory.createMessageFactory();
	}

	public void setRingId(int ringId) {
		this.ringId = ringId;
	}

	/**
	 * For example, ("App", "1.0") gives "App/1.0". While this is null, requests carry no
	 * User-Agent header.
	 */
	public void setUserAgent(String name, String version) {
		userAgent = name + "/" + version;
	}

	/**
	 * addIfAbsent keeps a listener from being added twice and getting every event twice. The field
	 * is created as a CopyOnWriteArrayList, which is what makes the cast hold.
	 */
	public void addEventListener(SipEventListener listener) {
		((CopyOnWriteArrayList<SipEventListener>) listeners).addIfAbsent(listener);
	}

	public void removeEventListener(SipEventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Registers login@domain through proxy:port for expires seconds. nat is true when the
	 * server is reached straight over the network (SipService passes !tunnel): the Via asks for
	 * rport and the Contact is moved to the address the server saw. Through the tunnel on
	 * loopback neither is needed.
	 */
	public void addAccount(final String login, final String password, final String domain,
			final String proxy, final int port, final int expires, final boolean nat) {
		run(() -> {
			// Must run first: the listening point used below only exists once start() has run.
			start();
			Account a = new Account();
			a.login = login;
			a.password = password;
			a.domain = domain;
			a.proxy = proxy;
			a.port = port;
			a.expires = expires;
			a.nat = nat;
			a.callId = UUID.randomUUID().toString();
			// the local address the proxy is reached from
			DatagramSocket probe = new DatagramSocket();
			// Connecting a UDP socket sends nothing, but it makes the OS choose a route, so
			// getLocalAddress returns the interface that faces the proxy.
			probe.connect(InetAddress.getByName(proxy), port);
			a.local = a.contactHost = probe.getLocalAddress().getHostAddress();
			probe.close();
			a.contactPort = listeningPoint.getPort();
			// Makes the Via sent-by match the address written into Via and Contact.
			listeningPoint.setSentBy(a.local + ":" + listeningPoint.getPort());
			// Set before register, so that registered() treats the answers as belonging to the
			// current account (a == account).
			account = a;
			register(a, expires);
		});
	}

	public void refreshRegisters() {
		run(() -> {
			if (account != null)
				register(account, account.expires);
		});
	}

	/** Ends every call, unregisters and drops the account; the stack stops once idle. */
	public void clearAllConfig() {
		run(() -> {
			// Iterates over a copy because terminate removes each call from calls through drop.
			for (Call c : new ArrayList<Call>(calls.values()))
				terminate(c);
			Account a = account;
			// Clearing account first means the unregister's answer or timeout no longer matches
			// account. That path calls stopIfIdle, which stops the stack.
			account = null;
			if (a != null)
				register(a, 0);
			else
				stopIfIdle();
		});
	}

	public void makeCall(final String uri) {
		run(() -> {
			Account a = account;
			if (a == null)
				return;
			Call c = new Call();
			c.id = UUID.randomUUID().toString();
			c.out = true;
			// Stored before the INVITE is sent so that responses can find the call. If building or
			// sending fails, listeners see onCalling followed by onCallDisconnected from drop.
			calls.put(c.id, c);
			fire(l -> l.onCalling(c.id));
			try {
				// Opened before the SDP is built, because sdp(c) reads the socket's local port.
				c.rtp = new DatagramSocket();
				URI to = addressFactory.createURI(uri);
				// The Call-ID is c.id, so in-dialog requests and responses map back to this entry.
				// The To address is a clone of the request URI.
				c.invite = request(a, Request.INVITE, to, c.id,
						addressFactory.createAddress((URI) to.clone()));
				c.invite.setContent(sdp(c), headerFactory.createContentTypeHeader("application", "sdp"));
				c.ct = send(c.invite, c);
				c.dialog = c.ct.getDialog();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				drop(c);
			}
		});
	}

	public void acceptCall(final String callId) {
		run(() -> {
			Call c = calls.get(callId);
			// Only incoming calls still in OFFERED can be accepted. A repeated accept is ignored
			// because the state has already moved to ANSWERED.
			if (c == null || c.out || c.state != OFFERED)
				return;
			if (ringing == c)
				ring(null);
			Response ok = response(c, Response.OK);
			ok.setContent(sdp(c), headerFactory.createContentTypeHeader("application", "sdp"));
			c.st.sendResponse(ok);
			// The call stays ANSWERED until the ACK arrives in processRequest, which confirms it
			// and starts the media.
			c.state = ANSWERED;
		});
	}

	/** Ends the newest call: cancels, rejects or hangs up as its state needs. */
	public void terminateCall() {
		run(() -> {
			// Walks to the last entry, which is the newest call.
			Call last = null;
			for (Call c : calls.values())
				last = c;
			if (last != null)
				terminate(last);
		});
	}

	public void hangupAll() {
		run(() -> {
			for (Call c : new ArrayList<Call>(calls.values()))
				terminate(c);
		});
	}

	public void sendDtmf(final char digit) {
		run(() -> {
			Call call = null;
			// Picks the newest confirmed call and does nothing when no call is confirmed.
			for (Call c : calls.values())
				if (c.state == CONFIRMED)
					call = c;
			if (call == null)
				return;
			Request info = call.dialog.createRequest(Request.INFO);
			// For example, digit '5' gives the body "Signal=5\r\nDuration=160\r\n".
			info.setContent("Signal=" + digit + "\r\nDuration=160\r\n",
					headerFactory.createContentTypeHeader("application", "dtmf-relay"));
			call.dialog.sendRequest(provider.getNewClientTransaction(info));
		});
	}

	/** Plays the digit's tone locally until stopDtmf. */
	public void playDtmf(char digit) {
		// tone returns -1 for any character outside 0-9, *, #, A-D, and then nothing plays.
		int tone = tone(digit);
		if (tone >= 0)
			toneGenerator().startTone(tone);
	}

	public void playDtmf(char digit, int duration) {
		int tone = tone(digit);
		if (tone >= 0)
			toneGenerator().startTone(tone, duration);
	}

	public void stopDtmf() {
		// Does nothing if no tone was ever played.
		if (toneGenerator != null)
			toneGenerator.stopTone();
	}

	/**
	 * Synchronized so it reads calls under the same lock as the worker. It returns null for an
	 * unknown call or for a call whose INVITE was never built.
	 */
	public synchronized CallInfo getCallInfo(String callId) {
		Call c = calls.get(callId);
		if (c == null || c.invite == null)
			return null;
		// On our own calls From is us and To is the far end; on incoming calls the roles are
		// swapped.
		Address local = ((HeaderAddress) c.invite.getHeader(c.out ? FromHeader.NAME : ToHeader.NAME)).getAddress();
		Address remote = ((HeaderAddress) c.invite.getHeader(c.out ? ToHeader.NAME : FromHeader.NAME)).getAddress();
		CallInfo info = new CallInfo();
		info.localInfo = local.toString();
		info.remoteInfo = remote.toString();
		info.localContact = userAtHost(local);
		info.remoteContact = userAtHost(remote);
		return info;
	}

	public void routeAudioToSpeaker() {
		audioManager.setSpeakerphoneOn(true);
	}

	public void routeAudioToReceiver() {
		audioManager.setSpeakerphoneOn(false);
	}

	/** direction 1 raises, -1 lowers the call volume (AudioManager.ADJUST_RAISE / ADJUST_LOWER). */
	public void adjustVolume(int direction) {
		audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, direction,
				AudioManager.FLAG_SHOW_UI);
	}

	// ------------------------------------------------------------------ SIP events

	public synchronized void processRequest(RequestEvent event) {
		Request r = event.getRequest();
		String method = r.getMethod();
		// Null for any request that does not belong to a known call, such as a new INVITE.
		Call c = calls.get(((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId());
		try {
			if (method.equals(Request.ACK)) {
				if (c != null && c.state == ANSWERED) {
					c.state = CONFIRMED;
					fire(l -> l.onCallConfirmed(c.id));
					// A body in the ACK is the far end's answer to our offer. Without one, the
					// offer in the original INVITE is what our 200 answered, so that offer is
					// used.
					media(c, r.getRawContent() != null ? r.getRawContent() : c.invite.getRawContent());
				}
				return;
			}
			ServerTransaction st = event.getServerTransaction();
			// When the stack made no server transaction for the request, one is created here so
			// that the request can be answered.
			if (st == null)
				st = provider.getNewServerTransaction(r);
			if (method.equals(Request.INVITE) && c == null) {
				incoming(st, r);
			} else if (method.equals(Request.INVITE)) {
				// a re-INVITE keeps the call as it is
				Response ok = messageFactory.createResponse(Response.OK, r);
				ok.addHeader(contact(account));
				// Answers with our existing SDP and does not read the new offer.
				ok.setContent(sdp(c), headerFactory.createContentTypeHeader("application", "sdp"));
				st.sendResponse(ok);
			} else if (method.equals(Request.CANCEL) && c != null && c.state == OFFERED && !c.out) {
				// The CANCEL itself gets 200, the ringing INVITE gets 487, and drop then stops the
				// ring tone and reports the disconnect.
				st.sendResponse(messageFactory.createResponse(Response.OK, r));
				c.st.sendResponse(response(c, Response.REQUEST_TERMINATED));
				drop(c);
			} else {
				// BYE, INFO, OPTIONS and any CANCEL that matches no ringing call get 200, and
				// every other method gets 405. Only a BYE for a known call ends that call.
				boolean known = method.equals(Request.BYE) || method.equals(Request.CANCEL)
						|| method.equals(Request.INFO) || method.equals(Request.OPTIONS);
				st.sendResponse(messageFactory.createResponse(known ? Response.OK
						: Response.METHOD_NOT_ALLOWED, r));
				if (method.equals(Request.BYE) && c != null)
					drop(c);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public synchronized void processResponse(ResponseEvent event) {
		Response r = event.getResponse();
		ClientTransaction ct = event.getClientTransaction();
		int code = r.getStatusCode();
		Object data = ct == null ? null : ct.getApplicationData();
		try {
			if (data == null)
				return;
			// Call responses take their credentials from the current account.
			Account a = data instanceof Account ? (Account) data : account;
			// A challenge is answered only once. A second 401 or 407 to a request that already
			// carries credentials falls through as a final failure.
			if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED)
					&& a != null && ct.getRequest().getHeader(AuthorizationHeader.NAME) == null
					&& ct.getRequest().getHeader(ProxyAuthorizationHeader.NAME) == null) {
				authorize(ct, r, a);
			} else if (data instanceof Account) {
				registered(a, r);
			} else {
				answered((Call) data, event.getDialog(), r);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public synchronized void processTimeout(TimeoutEvent event) {
		Object data = event.getClientTransaction() == null ? null
				: event.getClientTransaction().getApplicationData();
		// A REGISTER timeout for an account that is no longer current (an unregister) only lets
		// the stack stop. For the current account it reports the registration as lost. A call
		// still in the map is dropped.
		if (data instanceof Account && data != account) {
			stopIfIdle();
		} else if (data instanceof Account) {
			fire(l -> l.onRegistrationChanged(((Account) data).login, false));
		} else if (data instanceof Call && calls.get(((Call) data).id) == data) {
			drop((Call) data);
		}
	}

	/**
	 * Transaction, dialog and I/O events are not acted on; responses and timeouts carry every
	 * state change.
	 */
	public void processIOException(IOExceptionEvent event) {
	}

	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	public void processDialogTerminated(DialogTerminatedEvent event) {
	}

	// ------------------------------------------------------------------ helpers

	private void run(final Task task) {
		worker.execute(() -> {
			// The same lock that the synchronized SIP callbacks take. Exceptions are logged here
			// and never reach the caller.
			synchronized (LinphoneUA.this) {
				try {
					task.run();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		});
	}

	/** Hands an event to the listeners on the main thread. */
	private void fire(final Consumer<SipEventListener> event) {
		// Listeners run on the main looper. The copy-on-write list lets a listener add or remove
		// listeners during a callback.
		mainHandler.post(() -> {
			for (SipEventListener l : listeners)
				event.accept(l);
		});
	}

	private void start() throws Exception {
		// Runs only once per stack. stopIfIdle clears provider, so the next addAccount builds a
		// new stack.
		if (provider != null)
			return;
		// a free port of its own (never 5060 or the tunnel's 5065/5066, which are not ephemeral)
		DatagramSocket probe = new DatagramSocket();
		// The port is taken from a throwaway socket, released, and then reused for the SIP
		// listening point.
		int port = probe.getLocalPort();
		probe.close();
		Properties p = new Properties();
		// A unique name lets a new stack be created after an earlier one has been stopped.
		p.setProperty("javax.sip.STACK_NAME", "LinphoneUA-" + UUID.randomUUID());
		stack = SipFactory.getInstance().createSipStack(p);
		listeningPoint = stack.createListeningPoint("0.0.0.0", port, ListeningPoint.UDP);
		provider = stack.createSipProvider(listeningPoint);
		provider.addSipListener(this);
		stack.start();
	}

	private void stopIfIdle() {
		// Stops only when there is no account and no call. The stop runs on a new thread, off the
		// worker or callback thread that holds the lock.
		if (account == null && calls.isEmpty() && stack != null) {
			final SipStack s = stack;
			stack = null;
			provider = null;
			new Thread(() -> s.stop()).start();
		}
	}

	private void register(Account a, int expires) throws Exception {
		// The request URI is sip:proxy:port, while To and From both carry login@domain.
		SipURI registrar = addressFactory.createSipURI(null, a.proxy);
		registrar.setPort(a.port);
		Request r = request(a, Request.REGISTER, registrar, a.callId,
				addressFactory.createAddress(addressFactory.createSipURI(a.login, a.domain)));
		// An expires value of 0 turns this into an unregister.
		r.addHeader(headerFactory.createExpiresHeader(expires));
		send(r, a);
	}

	private Request request(Account a, String method, URI uri, String callId, Address to)
			throws Exception {
		ViaHeader via = headerFactory.createViaHeader(a.local, listeningPoint.getPort(), "udp", null);
		// With nat set, the Via asks for rport so the server reports the address and port it saw
		// in received and rport.
		if (a.nat)
			via.setRPort();
		List<ViaHeader> vias = new ArrayList<ViaHeader>();
		vias.add(via);
		Address from = addressFactory.createAddress(addressFactory.createSipURI(a.login, a.domain));
		// Each request gets a fresh CSeq and a random hex From tag; the To header has no tag.
		Request r = messageFactory.createRequest(uri, method,
				headerFactory.createCallIdHeader(callId), headerFactory.createCSeqHeader(++cseq, method),
				headerFactory.createFromHeader(from, Long.toHexString(random.nextLong())),
				headerFactory.createToHeader(to, null), vias, headerFactory.createMaxForwardsHeader(70));
		r.addHeader(contact(a));
		if (userAgent != null) {
			List<String> product = new ArrayList<String>();
			product.add(userAgent);
			r.addHeader(headerFactory.createUserAgentHeader(product));
		}
		return r;
	}

	private ContactHeader contact(Account a) throws Exception {
		// Uses contactHost and contactPort, which registered() may have switched to the address
		// the server saw.
		SipURI uri = addressFactory.createSipURI(a.login, a.contactHost);
		uri.setPort(a.contactPort);
		return headerFactory.createContactHeader(addressFactory.createAddress(uri));
	}

	private ClientTransaction send(Request r, Object data) throws Exception {
		ClientTransaction ct = provider.getNewClientTransaction(r);
		// processResponse and processTimeout use this data to route back to the Account or the
		// Call.
		ct.setApplicationData(data);
		ct.sendRequest();
		return ct;
	}

	/** Sends the request again with the digest answer to the challenge. */
	private void authorize(ClientTransaction ct, Response challenge, Account a) throws Exception {
		boolean proxy = challenge.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED;
		WWWAuthenticateHeader ch = (WWWAuthenticateHeader) challenge.getHeader(proxy
				? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
		// The clone keeps Call-ID, From and To. CSeq is raised and the Via branch is removed so
		// that the stack gives the retry a new branch.
		Request r = (Request) ct.getRequest().clone();
		((CSeqHeader) r.getHeader(CSeqHeader.NAME)).setSeqNumber(++cseq);
		((ViaHeader) r.getHeader(ViaHeader.NAME)).removeParameter("branch");
		AuthorizationHeader h = proxy ? headerFactory.createProxyAuthorizationHeader("Digest")
				: headerFactory.createAuthorizationHeader("Digest");
		// HA1 is MD5(user:realm:password) and HA2 is MD5(method:uri). With qop auth, the response
		// is MD5(HA1:nonce:nc:cnonce:auth:HA2), where the nonce count of 1 is written as 00000001.
		// Without qop it is MD5(HA1:nonce:HA2).
		String ha1 = md5(a.login + ":" + ch.getRealm() + ":" + a.password);
		String ha2 = md5(r.getMethod() + ":" + r.getRequestURI());
		h.setUsername(a.login);
		h.setRealm(ch.getRealm());
		h.setNonce(ch.getNonce());
		h.setURI(r.getRequestURI());
		h.setAlgorithm("MD5");
		if (ch.getOpaque() != null)
			h.setOpaque(ch.getOpaque());
		if (ch.getQop() != null && ch.getQop().contains("auth")) {
			String cnonce = Long.toHexString(random.nextLong());
			h.setQop("auth");
			h.setCNonce(cnonce);
			h.setNonceCount(1);
			h.setResponse(md5(ha1 + ":" + ch.getNonce() + ":00000001:" + cnonce + ":auth:" + ha2));
		} else {
			h.setResponse(md5(ha1 + ":" + ch.getNonce() + ":" + ha2));
		}
		r.addHeader(h);
		// The retry keeps the same application data. For a call, the invite, transaction and
		// dialog are replaced so that CANCEL, ACK and getCallInfo all use the authorized request.
		ClientTransaction retry = send(r, ct.getApplicationData());
		if (ct.getApplicationData() instanceof Call) {
			Call c = (Call) ct.getApplicationData();
			c.invite = r;
			c.ct = retry;
			c.dialog = retry.getDialog();
		}
	}

	private void registered(Account a, Response r) throws Exception {
		int code = r.getStatusCode();
		// Provisional answers to REGISTER are ignored.
		if (code < 200)
			return;
		if (a != account) { // the answer to an unregister
			stopIfIdle();
			return;
		}
		ViaHeader via = (ViaHeader) r.getHeader(ViaHeader.NAME);
		// Applies only on success with nat set, when received and rport are present and differ
		// from the current Contact. The REGISTER sent again carries the new Contact, so its 200
		// matches and falls through to the event below.
		if (code < 300 && a.nat && via.getReceived() != null && via.getRPort() > 0
				&& (!via.getReceived().equals(a.contactHost) || via.getRPort() != a.contactPort)) {
			// register again with the address the server saw
			a.contactHost = via.getReceived();
			a.contactPort = via.getRPort();
			register(a, a.expires);
			return;
		}
		// True for 2xx. Any code of 300 or above reports false, including a 401 after a failed
		// authorization.
		fire(l -> l.onRegistrationChanged(a.login, code < 300));
	}

	/** An answer to our INVITE. */
	private void answered(Call c, Dialog dialog, Response r) throws Exception {
		int code = r.getStatusCode();
		if (code < 200) {
			// 100 Trying is ignored, and only the first provisional answer above 100 moves OFFERED
			// to EARLY.
			if (code > 100 && c.state == OFFERED) {
				c.state = EARLY;
				fire(l -> l.onCallConnecting(c.id));
			}
		} else if (code >= 300) {
			// The call is dropped only if it is still the one in the map, because terminate may
			// already have removed it, for example before the 487 that follows a CANCEL.
			if (calls.get(c.id) == c)
				drop(c);
		} else if (c.state != CONFIRMED) {
			// The ACK uses the CSeq of this 200, which after an authorized retry is the retry's
			// number.
			dialog.sendAck(dialog.createAck(((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber()));
			if (calls.get(c.id) != c) { // ended while the answer was on its way
				dialog.sendRequest(provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
				return;
			}
			c.dialog = dialog;
			c.state = CONFIRMED;
			fire(l -> l.onCallConfirmed(c.id));
			// Checks the far end's SDP answer and ends the call if it has no audio or does not
			// fit.
			media(c, r.getRawContent());
		}
	}

	private void incoming(ServerTransaction st, Request r) throws Exception {
		Call c = new Call();
		c.id = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
		// Our To tag, attached to every response for this call by response().
		c.tag = Long.toHexString(random.nextLong());
		c.invite = r;
		c.st = st;
		c.dialog = st.getDialog();
		// Sends 480 when there is no account and 488 when the offer has no usable audio in our
		// codec; this check does not start media. An INVITE without a body is accepted, and the
		// SDP is then taken from the ACK.
		if (account == null || (r.getRawContent() != null && media(c, r.getRawContent(), false) != 0)) {
			st.sendResponse(response(c, account == null ? Response.TEMPORARILY_UNAVAILABLE
					: Response.NOT_ACCEPTABLE_HERE));
			return;
		}
		c.rtp = new DatagramSocket();
		calls.put(c.id, c);
		st.sendResponse(response(c, Response.RINGING));
		fire(l -> l.onCallIncoming(c.id));
		// after the listeners, which may set the ring tone or turn the call away
		mainHandler.post(() -> {
			synchronized (LinphoneUA.this) {
				// Rings only when this is the sole call and it is still unanswered, so a second
				// call arriving during another one stays silent.
				if (calls.size() == 1 && calls.get(c.id) == c && c.state == OFFERED)
					ring(c);
			}
		});
	}

	private Response response(Call c, int code) throws Exception {
		Response r = messageFactory.createResponse(code, c.invite);
		((ToHeader) r.getHeader(ToHeader.NAME)).setTag(c.tag);
		if (account != null)
			r.addHeader(contact(account));
		return r;
	}

	private void terminate(Call c) throws Exception {
		try {
			// The action depends on the state. An established or answered call gets BYE. An
			// outgoing call not yet answered gets CANCEL on its INVITE transaction. A ringing
			// incoming call gets 603. An outgoing call that never got a transaction is only
			// dropped. The finally block drops the call even when sending fails.
			if (c.state == CONFIRMED || c.state == ANSWERED)
				c.dialog.sendRequest(provider.getNewClientTransaction(c.dialog.createRequest(Request.BYE)));
			else if (c.out && c.ct != null)
				provider.getNewClientTransaction(c.ct.createCancel()).sendRequest();
			else if (!c.out)
				c.st.sendResponse(response(c, Response.DECLINE));
		} finally {
			drop(c);
		}
	}

	/** Forgets an ended call. */
	private void drop(Call c) {
		calls.remove(c.id);
		if (c.rtp != null)
			c.rtp.close();
		if (ringing == c)
			ring(null);
		fire(l -> l.onCallDisconnected(c.id));
	}

	/** Starts the ring tone for the call, or stops it when call is null. */
	private void ring(Call call) {
		if (ringer != null) {
			ringer.stop();
			ringer.release();
			ringer = null;
		}
		ringing = call;
		// MediaPlayer.create returns null when the resource cannot be played; the call is then
		// still marked as ringing but no sound plays.
		if (call != null && (ringer = MediaPlayer.create(context, ringId)) != null) {
			ringer.setLooping(true);
			ringer.start();
		}
	}

	/** Checks the far end's SDP and, when it fits, starts the media; else the call ends. */
	private void media(Call c, byte[] sdp) throws Exception {
		// Codes 1 and 2 end the call. By this point it is ANSWERED or CONFIRMED, so terminate
		// sends BYE.
		int m = media(c, sdp, true);
		if (m == 0) {
			fire(l -> l.onMediaActive(c.id));
		} else {
			fire(m == 1 ? l -> l.onMediaNone(c.id) : l -> l.onMediaError(c.id));
			terminate(c);
		}
	}

	/** 0: audio in our codec at c.remote (sent to when start), 1: no audio, 2: not usable. */
	private int media(Call c, byte[] sdp, boolean start) {
		if (sdp == null || sdp.length == 0)
			return 1;
		try {
			SessionDescription sd = SdpFactory.getInstance().createSessionDescription(
					new String(sdp, StandardCharsets.UTF_8));
			for (Object o : sd.getMediaDescriptions(true)) {
				MediaDescription md = (MediaDescription) o;
				Media m = md.getMedia();
				// Only the first audio stream with a non-zero port is used; streams with port 0
				// are skipped.
				if (!m.getMediaType().equals("audio") || m.getMediaPort() == 0)
					continue;
				// For example, with payloadType 8 an offer of "m=audio 4000 RTP/AVP 0 101" gives
				// 2.
				if (!m.getMediaFormats(true).contains(String.valueOf(payloadType)))
					return 2;
				// A media-level c= line wins over the session-level one.
				Connection cn = md.getConnection() != null ? md.getConnection() : sd.getConnection();
				c.remote = new InetSocketAddress(cn.getAddress(), m.getMediaPort());
				if (start)
					rtp(c);
				return 0;
			}
			return 1;
		} catch (Exception e) {
			// Any parse failure counts as unusable.
			return 2;
		}
	}

	/** Our SDP: audio on the call's RTP port in our codec. */
	private String sdp(Call c) {
		// contactHost is used, so after a NAT rewrite the SDP advertises the address the server
		// saw. With PCMU, for example, the lines are "m=audio <port> RTP/AVP 0" and "a=rtpmap:0
		// PCMU/8000".
		String host = account.contactHost;
		long v = System.currentTimeMillis() / 1000;
		return "v=0\r\no=- " + v + " " + v + " IN IP4 " + host + "\r\ns=-\r\nc=IN IP4 " + host
				+ "\r\nt=0 0\r\nm=audio " + c.rtp.getLocalPort() + " RTP/AVP " + payloadType
				+ "\r\na=rtpmap:" + payloadType + " " + codec + "/8000\r\n";
	}

	/** The stand-in media: a 20 ms frame of silence out, whatever arrives dropped. */
	private void rtp(final Call c) {
		final DatagramSocket s = c.rtp;
		new Thread(() -> {
			byte[] in = new byte[2048];
			try {
				while (true)
					s.receive(new DatagramPacket(in, in.length));
			} catch (Exception e) {
				// closed: the call ended
			}
		}).start();
		new Thread(() -> {
			// 20 ms at 8 kHz: 160 samples; a G.729 (18) frame of 20 ms is 20 bytes
			byte[] packet = new byte[12 + (payloadType == 18 ? 20 : 160)];
			ByteBuffer b = ByteBuffer.wrap(packet);
			// 0x80 is RTP version 2 with no padding, extension or CSRC, and byte 1 is the payload
			// type with the marker bit clear. Bytes 8 to 11 hold a random SSRC, and the payload
			// bytes stay zero.
			b.put((byte) 0x80).put((byte) payloadType).putInt(8, random.nextInt());
			try {
				for (int seq = 0; !s.isClosed(); seq++) {
					// The sequence number sits in bytes 2 and 3 and wraps through the short cast.
					// The timestamp in bytes 4 to 7 advances 160 per packet, so seq 3 gives 480.
					b.putShort(2, (short) seq).putInt(4, seq * 160);
					s.send(new DatagramPacket(packet, packet.length, c.remote));
					Thread.sleep(20);
				}
			} catch (Exception e) {
				// closed: the call ended
			}
		}).start();
	}

	private ToneGenerator toneGenerator() {
		if (toneGenerator == null)
			toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
		return toneGenerator;
	}

	/** ToneGenerator.TONE_DTMF_0..9, S (*), P (#), A..D are 0..15 in this order. */
	private static int tone(char digit) {
		// The index is the tone constant itself: '#' gives 11, 'a' is upper-cased to 12, and any
		// other character gives -1.
		return "0123456789*#ABCD".indexOf(Character.toUpperCase(digit));
	}

	private static String userAtHost(Address address) {
		SipURI uri = (SipURI) address.getURI();
		// Keeps only user and host and drops port and parameters; a non-SIP URI makes the cast
		// fail.
		return "sip:" + uri.getUser() + "@" + uri.getHost();
	}

	private static String md5(String s) throws Exception {
		// %032x pads to 32 lowercase hex digits, keeping the leading zeros that BigInteger drops.
		return String.format("%032x", new BigInteger(1,
				MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
	}
}
