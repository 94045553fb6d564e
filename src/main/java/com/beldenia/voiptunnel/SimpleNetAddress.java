/*
 * Holds a host string and a port, given directly or taken from an InetSocketAddress, and prints as
 * host:port.
 */
package com.beldenia.voiptunnel;

import java.net.InetSocketAddress;

public class SimpleNetAddress {
	String host;
	int port;

	public SimpleNetAddress(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public SimpleNetAddress(InetSocketAddress address) {
		this(address.getHostString(), address.getPort());
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
