package com.beldenia.voiptunnel;

/**
 * Names a call in the session maps: the Call-ID and a tag. Two ids are equal when both parts are.
 */
public class SessionId {
	private String id;
	private String tag;

	public SessionId(String id, String tag) {
		this.id = id;
		this.tag = tag;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SessionId)) {
			return false;
		}
		SessionId other = (SessionId) o;
		return id.equals(other.id) && tag.equals(other.tag);
	}

	@Override
	public int hashCode() {
		return id.hashCode() * 31 + tag.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
