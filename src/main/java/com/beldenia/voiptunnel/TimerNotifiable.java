/*
 * Callback contract: onTimer receives the data for a timer event and returns a boolean.
 */
package com.beldenia.voiptunnel;

public interface TimerNotifiable {
	public boolean onTimer(Object data);
}
