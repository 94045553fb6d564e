/*
 * Plain holder for the local and remote contact and info strings of one call.
 */
package com.beldenia.admsipphone;

public class CallInfo {
	public String localContact;
	public String remoteContact;
	public String localInfo;
	public String remoteInfo;

}
