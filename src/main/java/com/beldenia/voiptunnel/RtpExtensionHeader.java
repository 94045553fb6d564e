/*
 * Holds an ordered list of RTP header extension elements, each an integer id with its raw bytes,
 * and lets callers iterate over them.
 */
package com.beldenia.voiptunnel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RtpExtensionHeader implements Iterable<RtpExtensionHeader.ExtensionElement> {

	public static final int RTP_EXTENSION_HEADER_ID = 0x0000BEDE;

	public static class ExtensionElement {
		public final int id;
		public final byte[] data;

		public ExtensionElement(int id, byte[] data) {
			this.id = id;
			this.data = data;
		}
	}

	private List<ExtensionElement> elements = new ArrayList<ExtensionElement>(0);

	public void addElement(int id, byte[] data) {
		elements.add(new ExtensionElement(id, data));
	}

	/**
	 * Duplicate ids are allowed, so this returns the first element added with that id, or null if
	 * none matches.
	 */
	public ExtensionElement getElementById(int id) {
		for (ExtensionElement element : elements) {
			if (element.id == id) {
				return element;
			}
		}
		return null;
	}

	public int elementsCount() {
		return elements.size();
	}

	@Override
	public Iterator<ExtensionElement> iterator() {
		return elements.iterator();
	}
}
