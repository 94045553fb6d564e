package com.beldenia.voiptunnel;

/**
 * A registered user and the address it registered from.
 */
public class User {
	String username;
	SimpleNetAddress location;

	public User(String username, String host, int port) {
		this.username = username;
		this.location = new SimpleNetAddress(host, port);
	}
}
