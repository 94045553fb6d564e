package com.beldenia.admsipphone.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.beldenia.admsipphone.R;
import com.beldenia.admsipphone.SipEventListener;
import com.beldenia.stubs.StandIns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.beldenia.start.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The user agent against the SIP stand-in on sip.voip.example:5060, straight (not tunnelled). */
@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class LinphoneUATest {
	/**
	 * Used as both the registrar and the proxy, and in the call URIs.
	 */
	static final String HOST = "sip.voip.example";
	final List<LinphoneUA> uas = new ArrayList<LinphoneUA>();

	/** Records every event as "name id" (registration: "registered true|false"). */
	static class Events implements SipEventListener {
		/**
		 * Callbacks may add entries while the test reads. Iterating a synchronized list also needs
		 * the explicit lock on it, taken in `await` and `take`.
		 */
		final List<String> list = Collections.synchronizedList(new ArrayList<String>());

		/**
		 * The account name is dropped, so entries read only "registered true" or "registered
		 * false".
		 */
		public void onRegistrationChanged(String authName, boolean registered) { list.add("registered " + registered); }
		public void onCalling(String id) { list.add("calling " + id); }
		public void onCallConnecting(String id) { list.add("connecting " + id); }
		public void onCallConfirmed(String id) { list.add("confirmed " + id); }
		public void onMediaNone(String id) { list.add("none " + id); }
		public void onMediaActive(String id) { list.add("active " + id); }
		public void onMediaError(String id) { list.add("error " + id); }
		public void onCallIncoming(String id) { list.add("incoming " + id); }
		public void onCallDisconnected(String id) { list.add("disconnected " + id); }

		/** Waits (running the main looper, where events arrive) for an event starting with prefix. */
		String await(String prefix) throws InterruptedException {
			// Up to 500 rounds with a 20 ms sleep each, roughly 10 s, before the test fails.
			for (int i = 0; i < 500; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				synchronized (list) {
					// Returns the earliest matching entry without removing it. A second `await`
					// for the same prefix finds the same entry until `take` clears the list.
					for (String e : list)
						if (e.startsWith(prefix))
							return e.substring(e.indexOf(' ') + 1);
				}
				Thread.sleep(20);
			}
			fail("no " + prefix + " in " + list);
			// Never reached, because `fail` throws; it is there only for the compiler.
			return null;
		}

		/** The events so far without their ids, then forgets them. */
		List<String> take() {
			List<String> names = new ArrayList<String>();
			synchronized (list) {
				for (String e : list)
					names.add(e.substring(0, e.indexOf(' ')));
				list.clear();
			}
			return names;
		}
	}

	@Before
	public void setUp() {
		StandIns.start();
	}

	@After
	public void tearDown() {
		for (LinphoneUA ua : uas)
			ua.clearAllConfig();
	}

	LinphoneUA ua(Events events, String login, String password) throws Exception {
		// `"G729"` is passed to the constructor as given.
		LinphoneUA ua = new LinphoneUA(RuntimeEnvironment.getApplication(), "G729");
		uas.add(ua);
		ua.setRingId(R.raw.ring);
		ua.setUserAgent("Test", "0.1");
		ua.addEventListener(events);
		// as SipService does without the tunnel
		ua.addAccount(login + "$ExampleTel", password, HOST, HOST, 5060, 300, true);
		return ua;
	}

	@Test
	public void registrationAcceptedAndWrongPasswordRefused() throws Exception {
		// Two UAs with the same login but different passwords. Each has its own recorder, so each
		// registration result can be checked on its own.
		Events wrong = new Events(), right = new Events();
		ua(wrong, "alice", "wrong");
		ua(right, "alice", "alice123");
		assertEquals("false", wrong.await("registered"));
		assertEquals("true", right.await("registered"));
	}

	@Test
	public void callPlacedAnsweredWithDtmfAndHungUp() throws Exception {
		Events events = new Events();
		LinphoneUA ua = ua(events, "alice", "alice123");
		events.await("registered true");
		// Drops the registration event so that the next `take` lists only call events.
		events.take();
		StandIns.store().dtmf.clear();
		ua.makeCall("sip:0015550100@" + HOST + ":5060");
		String id = events.await("active");
		// The full outgoing sequence, in order, up to active media.
		assertEquals("[calling, connecting, confirmed, active]", events.take().toString());
		assertEquals("sip:0015550100@" + HOST, ua.getCallInfo(id).remoteContact);
		ua.sendDtmf('5');
		ua.sendDtmf('#');
		for (int i = 0; i < 100 && StandIns.store().dtmf.size() < 2; i++)
			Thread.sleep(20);
		assertEquals("[5, #]", StandIns.store().dtmf.toString());
		ua.terminateCall();
		assertEquals(id, events.await("disconnected"));
		// Once the call is disconnected, its info is gone.
		assertNull(ua.getCallInfo(id));
	}

	@Test
	public void incomingCallsAnsweredAndRejected() throws Exception {
		// Gives every data source empty media info, so the ringer's `MediaPlayer` can be prepared
		// and played under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		Events alice = new Events(), bobby = new Events();
		LinphoneUA callee = ua(alice, "alice", "alice123"), caller = ua(bobby, "bobby", "bobby123");
		alice.await("registered true");
		bobby.await("registered true");
		alice.take();
		bobby.take();

		caller.makeCall("sip:alice@" + HOST + ":5060");
		String id = alice.await("incoming");
		// The callee sees the caller's suffixed account name.
		assertEquals("sip:bobby$ExampleTel@" + HOST, callee.getCallInfo(id).remoteContact);
		bobby.await("connecting");
		// The ringer plays while the incoming call is unanswered.
		assertTrue(callee.ringer.isPlaying());
		callee.acceptCall(id);
		bobby.await("active");
		alice.await("active");
		// Accepting the call stops the ringer and releases it.
		assertNull(callee.ringer);
		// The callee's record has no calling or connecting events; those belong to the caller's
		// record only.
		assertEquals("[incoming, confirmed, active]", alice.take().toString());
		assertEquals("[calling, connecting, confirmed, active]", bobby.take().toString());
		callee.terminateCall();
		bobby.await("disconnected");
		alice.await("disconnected");
		alice.take();
		bobby.take();

		caller.makeCall("sip:alice@" + HOST + ":5060");
		alice.await("incoming");
		bobby.await("connecting");
		// Ending the call before accepting it rejects it. Neither side then records confirmed or
		// active, and the ringer is released as well.
		callee.terminateCall();
		bobby.await("disconnected");
		assertEquals("[incoming, disconnected]", alice.take().toString());
		assertEquals("[calling, connecting, disconnected]", bobby.take().toString());
		assertNull(callee.ringer);
	}
}
