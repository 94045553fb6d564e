/*
 * Callback for users entering or leaving the registrar's table.
 */
package com.beldenia.voiptunnel;

public interface RegistrarListener {
	void onUserAdded(String user);

	void onUserRemoved(String user);
}
