/*
 * Holds one process-wide table of users keyed by username, each paired with a network location and
 * an expiry timer. addUser creates an entry or refreshes an existing one. An entry leaves the
 * table when its timer fires or through removeUser, and both paths report the removal to the
 * optional listener.
 */
package com.beldenia.voiptunnel;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class Registrar {

	static Logger log = Logger.getLogger(Registrar.class);

	RegistrarListener listener;

	ConcurrentHashMap<String, RegistrarEntry> users = new ConcurrentHashMap<String, RegistrarEntry>();

	class RegistrarEntry implements TimerNotifiable {
		Timers.Timer timer;
		User user;

		/**
		 * Runs when a registration lapses; it removes the entry and notifies the listener, as
		 * removeUser does.
		 */
		@Override
		public boolean onTimer(Object data) {

			log.trace(String.format("User %s removed from registrar",
					user.username));
			Timers.getInstance().stopTimer(timer);
			users.remove(user.username);
			if (listener != null) {
				listener.onUserRemoved(user.username);
			}
			return false;
		}
	}

	private Registrar() {

	}

	private static class SingletonHolder {
		private static Registrar instance = new Registrar();
	}

	public static Registrar getInstance() {

		return SingletonHolder.instance;
	}

	public void setListener(RegistrarListener listener) {
		this.listener = listener;
	}

	/**
	 * Expiry is given in seconds and padded by 10 seconds before it is turned into milliseconds,
	 * so expires 3600 arms a 3,610,000 ms timer.
	 */
	synchronized void addUser(String user, String host, int port, int expires) {

		log.trace(String
				.format("Adding user %s to the registrar at location (%s,%d) with expiration %d",
						user, host, port, expires));

		RegistrarEntry re = users.get(user);
		// A re-registration only moves the location and restarts the countdown; onUserAdded fires
		// only for a new username.
		if (re != null) {
			re.timer.setDuration((expires + 10) * 1000);
			re.user.location = new SimpleNetAddress(host, port);
		} else {
			RegistrarEntry newEntry = new RegistrarEntry();
			newEntry.user = new User(user, host, port);
			newEntry.timer = Timers.getInstance().startTimer(newEntry,
					(expires + 10) * 1000, true, null);

			users.put(user, newEntry);
			if (listener != null)
				listener.onUserAdded(user);
		}
	}

	public synchronized void removeUser(String user) {
		RegistrarEntry re = users.get(user);
		if (re != null) {
			log.trace(String.format("Removing user %s from registrar", user));
			users.remove(user);
			if (listener != null) {
				listener.onUserRemoved(user);
			}
			Timers.getInstance().stopTimer(re.timer);
		}

	}

	public RegistrarEntry get(String user) {
		return users.get(user);
	}
}
