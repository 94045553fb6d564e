package com.beldenia.voiptunnel;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import com.beldenia.encryption.XOREncryptionAdapter;

public class Utils {

	/**
	 * The tunnel's key (a placeholder, like XOREncryptionAdapter's own). Both ends of the tunnel
	 * must use the same one.
	 */
	public static final byte[] KEY = { (byte) 0x01, (byte) 0x23, (byte) 0x45, (byte) 0x67,
			(byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF };

	/**
	 * The tunnel's encoding; it runs byte by byte from the start of a frame, so applying it twice
	 * gives the data back and a frame's prefix can be decoded alone.
	 */
	public static byte[] EnDeCrypt(byte[] data, byte[] key) {
		XOREncryptionAdapter adapter = new XOREncryptionAdapter();
		adapter.setKey(key);
		return adapter.encrypt(data);
	}

	/**
	 * The first address of a non-loopback interface that is up, or "" when there is none.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!intf.isUp() || intf.isLoopback()) {
					continue;
				}
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					String s = addr.getHostAddress();
					boolean isIPv4 = s.indexOf(':') < 0;
					if (useIPv4 && isIPv4) {
						return s;
					} else if (!useIPv4 && !isIPv4) {
						int zone = s.indexOf('%'); // drop the IPv6 zone suffix
						return zone < 0 ? s : s.substring(0, zone);
					}
				}
			}
		} catch (Exception e) {
			// no interfaces readable: no address
		}
		return "";
	}
}
