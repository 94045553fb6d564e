/*
 * Checks the tunnel's timed parts: the Timers scheduler, how SipSessionManager and Registrar
 * expire entries, and how RtpSessionManager hands out ports and cIds. Each test records its
 * listener callbacks as strings in events and compares their order at the end. Timers,
 * SipSessionManager and Registrar come from getInstance, so listeners are set back to null and
 * added entries removed in finally. Timing rests on sleeps placed with margins around the
 * millisecond durations the tests choose.
 */
package com.beldenia.voiptunnel;

import static org.junit.Assert.*;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class SessionExpiryTest {
	/**
	 * Obtained through getInstance, the same scheduler the session and registrar expiry in the
	 * other tests may use.
	 */
	final Timers timers = Timers.getInstance();
	/**
	 * JUnit creates a new instance for each test method, so every test starts with an empty list.
	 */
	final List<String> events = new ArrayList<String>();

	static class Counter implements TimerNotifiable {
		final AtomicInteger calls = new AtomicInteger();
		final int doneAt; // onTimer returns true on this call

		Counter(int doneAt) {
			this.doneAt = doneAt;
		}

		public boolean onTimer(Object data) {
			// The count starts at 1, so doneAt 0 never returns true. doneAt 2 returns true on the
			// second call, which is what ends untilTrue.
			return calls.incrementAndGet() == doneAt;
		}
	}

	@Test
	public void timersOneShotRepeatingAndSetDuration() throws Exception {
		Counter oneShot = new Counter(0), repeating = new Counter(0), untilTrue = new Counter(2);
		// Arguments are the notifiable, a 30 ms period, true for a single run, and null data.
		timers.startTimer(oneShot, 30, true, null);
		Timers.Timer rep = timers.startTimer(repeating, 30, false, null);
		timers.startTimer(untilTrue, 30, false, null);
		final Timers.Timer[] self = new Timers.Timer[1];
		final AtomicInteger selfStops = new AtomicInteger();
		// A one-element array lets the anonymous class reach its own Timer, which exists only
		// after startTimer returns.
		self[0] = timers.startTimer(new TimerNotifiable() { // stops itself, as the watchdog does
			public boolean onTimer(Object data) {
				selfStops.incrementAndGet();
				timers.stopTimer(self[0]);
				return false;
			}
		}, 30, false, null);
		final List<Thread> ran = new ArrayList<Thread>();
		// This overload takes an Executor; here it starts a new thread for each run, and the
		// asserts below check that onTimer ran off the test thread.
		timers.startTimer(new TimerNotifiable() {
			public boolean onTimer(Object data) {
				ran.add(Thread.currentThread());
				return false;
			}
		}, 30, true, null, new Executor() {
			public void execute(Runnable r) {
				Thread t = new Thread(r);
				t.start();
			}
		});
		// In 300 ms a 30 ms timer fires about ten times, and reps >= 4 leaves room for a slow
		// scheduler.
		Thread.sleep(300);
		timers.stopTimer(rep);
		int reps = repeating.calls.get();
		assertEquals(1, oneShot.calls.get());
		assertTrue("repeats: " + reps, reps >= 4);
		assertEquals(2, untilTrue.calls.get());
		assertEquals(1, selfStops.get());
		assertEquals(1, ran.size());
		assertNotSame(Thread.currentThread(), ran.get(0));
		// Once stopped, the repeating timer must not fire again, so its count is unchanged 100 ms
		// later.
		Thread.sleep(100);
		assertEquals(reps, repeating.calls.get());

		Counter extended = new Counter(0);
		// At 200 ms the 300 ms countdown restarts, moving the firing to about 500 ms. So at 400 ms
		// nothing has fired, and by 700 ms exactly one call has.
		Timers.Timer t = timers.startTimer(extended, 300, true, null);
		Thread.sleep(200);
		t.setDuration(300); // countdown starts again
		Thread.sleep(200);
		assertEquals(0, extended.calls.get());
		Thread.sleep(300);
		assertEquals(1, extended.calls.get());
	}

	@Test
	public void sipSessionFirstAddKeptAndTimesOut() throws Exception {
		SipSessionManager manager = SipSessionManager.getInstance();
		manager.setListener(new SipSessionListener() {
			public void onSessionAdded(SessionId id) {
				events.add("+" + id);
			}

			public void onSessionRemoved(SessionId id) {
				events.add("-" + id);
			}
		});
		try {
			SessionId a = new SessionId("ssm-a", ""), b = new SessionId("ssm-b", "");
			// The three-argument add gives the session a 100 ms timeout; the two-argument add sets
			// none.
			manager.add(a, new SimpleNetAddress("127.0.0.1", 1000), 100);
			// A second add for a kept id is ignored, so a stays at port 1000.
			manager.add(a, new SimpleNetAddress("127.0.0.1", 2000));
			assertEquals(1000, manager.get(a).address.port);
			manager.add(b, new SimpleNetAddress("127.0.0.1", 3000), 100);
			// a timed session for an id already kept is dropped with its timer
			SessionId c = new SessionId("ssm-c", "");
			manager.add(c, new SimpleNetAddress("127.0.0.1", 4000));
			// c must still be at port 4000 after the 400 ms wait, so neither the dropped session
			// nor its timer may replace or remove c.
			manager.add(new SipSession(c, new SimpleNetAddress("127.0.0.1", 5000), 100));
			manager.remove(b);
			// After 400 ms, a's 100 ms timeout has fired. b was removed by hand first, and events
			// shows its removal only once.
			Thread.sleep(400);
			assertFalse(manager.hasSession(a));
			assertEquals(4000, manager.get(c).address.port);
			manager.remove(c);
			// Expected order: three adds, the manual removal of b, a's timeout, then c's manual
			// removal, with no second +ssm-c from the dropped duplicate.
			assertEquals("[+ssm-a, +ssm-b, +ssm-c, -ssm-b, -ssm-a, -ssm-c]", events.toString());
		} finally {
			manager.setListener(null);
		}
	}

	@Test
	public void registrarExpiryAndListener() throws Exception {
		Registrar registrar = Registrar.getInstance();
		registrar.setListener(new RegistrarListener() {
			public void onUserAdded(String user) {
				events.add("+" + user);
			}

			public void onUserRemoved(String user) {
				events.add("-" + user);
			}
		});
		try {
			registrar.addUser("reg-a", "127.0.0.1", 5070, -9); // expires -9 + 10 s grace: 1000 ms
			registrar.addUser("reg-b", "127.0.0.1", 5072, 60);
			Thread.sleep(600);
			// At 600 ms the refresh restarts the 1000 ms timer, so expiry moves from about 1000 ms
			// to about 1600 ms. reg-a is still present at 1300 ms and gone by 1900 ms.
			registrar.addUser("reg-a", "127.0.0.1", 5080, -9); // refresh: moves it, restarts the timer
			assertEquals(5080, registrar.get("reg-a").user.location.port);
			Thread.sleep(700);
			assertNotNull(registrar.get("reg-a"));
			Thread.sleep(600);
			assertNull(registrar.get("reg-a"));
			registrar.removeUser("reg-b");
			// The refresh does not report reg-a as added a second time.
			assertEquals("[+reg-a, +reg-b, -reg-a, -reg-b]", events.toString());
		} finally {
			registrar.setListener(null);
		}
	}

	@Test(timeout = 30000)
	public void rtpSessionManagerPortsAndCIds() throws Exception {
		int port = 0;
		// Scans from 61000 in steps of 6. The three probe sockets are closed when the try ends, so
		// the manager can bind them; any bind failure moves on to the next p.
		for (int p = 61000; p < 65000 && port == 0; p += 6) { // three free even ports, above the ephemeral range
			try (DatagramSocket s0 = new DatagramSocket(new InetSocketAddress("127.0.0.1", p));
					DatagramSocket s2 = new DatagramSocket(new InetSocketAddress("127.0.0.1", p + 2));
					DatagramSocket s4 = new DatagramSocket(new InetSocketAddress("127.0.0.1", p + 4))) {
				port = p;
			} catch (Exception inUse) {
			}
		}
		// Range port to port + 4, which the asserts show gives three even ports: port, port + 2
		// and port + 4.
		RtpSessionManager manager = new RtpSessionManager("127.0.0.1", port, port + 4);
		manager.addRtpSessionLifeCycleListener(new RtpSessionLifeCycleListener() {
			public void rtpSessionAdded(RtpSession s) {
				events.add("+" + s.sessionId);
			}

			public void rtpSessionRemoved(RtpSession s) {
				events.add("-" + s.sessionId);
			}
		});
		List<RtpSession> sessions = new ArrayList<RtpSession>();
		try {
			for (int i = 0; i < 3; i++) {
				sessions.add(manager.allocateRtpSession(null, new SessionId("rtp-" + i, ""), null));
			}
			// Allocating an id that already has a session returns that same session without using
			// another port.
			assertSame(sessions.get(1), manager.allocateRtpSession(null, new SessionId("rtp-1", ""), null));
			for (int i = 0; i < 3; i++) {
				// Ports go up by 2 from the start of the range, and cIds start at 1, so session i
				// has port + 2i and cId i + 1.
				assertEquals(port + 2 * i, sessions.get(i).listenPort);
				assertEquals(i + 1, sessions.get(i).cId);
				// socket is set later by the session's own thread, so the test polls until it is
				// there.
				while (sessions.get(i).socket == null) {
					Thread.sleep(5);
				}
			}
			manager.deallocateRtpSession(new SessionId("rtp-0", ""));
			// a socket closed while its thread waits in receive frees its port once that receive
			// returns (JDK 17), so the port is reused once it can be bound again
			for (boolean free = false; !free; Thread.sleep(5)) {
				try (DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.1", port))) {
					free = true;
				} catch (Exception inUse) {
				}
			}
			// With port + 2 and port + 4 still in use, the freed port is taken again. cId keeps
			// counting up to 4 instead of reusing 1.
			RtpSession wrapped = manager.allocateRtpSession(null, new SessionId("rtp-3", ""), null);
			assertEquals(port, wrapped.listenPort); // back to the start of the range
			assertEquals(4, wrapped.cId);
			assertFalse(manager.hasSession(new SessionId("rtp-0", "")));
			while (wrapped.socket == null) {
				Thread.sleep(5);
			}
			assertEquals("[+rtp-0, +rtp-1, +rtp-2, -rtp-0, +rtp-3]", events.toString());
		} finally {
			manager.stop();
		}
	}

	@Test(timeout = 30000)
	public void rtpSessionOnATakenPortEndsAndIsFreed() throws Exception {
		// Port 0 lets the system choose, and an odd choice is replaced until an even one comes up.
		DatagramSocket taken = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		while (taken.getLocalPort() % 2 != 0) { // media ports are even
			taken.close();
			taken = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		}
		final List<LoggingEvent> logged = new CopyOnWriteArrayList<LoggingEvent>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				logged.add(event);
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		RtpSession.log.addAppender(appender);
		// The range holds only the port this test keeps bound, so the session's own bind has to
		// fail.
		RtpSessionManager manager = new RtpSessionManager("127.0.0.1", taken.getLocalPort(), taken.getLocalPort());
		try {
			manager.allocateRtpSession(null, new SessionId("rtp-taken", ""), null);
			Thread.sleep(300);
			assertEquals(1, logged.size()); // the failed bind, and no receive on a missing socket after it
			// A session whose bind failed can still be deallocated and leaves no entry behind.
			manager.deallocateRtpSession(new SessionId("rtp-taken", ""));
			assertFalse(manager.hasSession(new SessionId("rtp-taken", "")));
		} finally {
			RtpSession.log.removeAppender(appender);
			manager.stop();
			taken.close();
		}
	}
}
