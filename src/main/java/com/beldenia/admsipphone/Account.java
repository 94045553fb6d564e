/*
 * Plain holder for account fields filled from the account service's JSON reply.
 */
package com.beldenia.admsipphone;

public class Account {
	public String id;
	public String balance;
	public String currencyCode;
	public String didNumber;
	public String rate;
	public String serial;

}
