/*
 * Holds one call-rate row built from the id, code, description and price strings of a JSON object.
 * Equality and hashing use only id.
 */
package com.beldenia.admsipphone;

import org.json.JSONException;
import org.json.JSONObject;

public class Rate {
	/**
	 * A null object leaves every field null. A missing key stops reading at that key, keeps the
	 * fields set before it, and prints the error.
	 */
	public Rate(JSONObject json) {
		if (json != null) {
			try {
				id = json.getString("id");
				code = json.getString("code");
				description = json.getString("description");
				price = json.getString("price");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public String id;
	public String code;
	public String description;
	public String price;
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Rate other = (Rate) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	
}
