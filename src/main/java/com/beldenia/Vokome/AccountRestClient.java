/*
 * Sends account requests to the API at MyApp.API_ADDRESS through one shared asynchronous HTTP
 * client and reports results to an AccountRestClientResultListener. get looks up one account by
 * passing URL-encoded credentials in the query string, and hands the listener a one-element list.
 * post registers a new account with form parameters, and hands back the status code and the
 * server's message. Both methods return at once, and results arrive later through the handler
 * callbacks. A null listener means results are dropped, and errors thrown while starting a request
 * are only logged.
 */
package com.beldenia.Vokome;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.beldenia.admsipphone.Account;
import com.beldenia.admsipphone.AccountRestClientResultListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountRestClient {
	private static AsyncHttpClient client = new AsyncHttpClient();
	private static Random generator = new Random();

	private static final String ID = "id";
	private static final String BALANCE = "balance";
	private static final String CURRENCY_CODE = "currency_code";
	private static final String SERIAL = "serial";
	private static final String DID_NUMBER = "did_number";

	static Logger log = Logger.getLogger(AccountRestClient.class);

    public static void get(String login, String password, final AccountRestClientResultListener listener) {
        String encodedLogin = "", encodedPassword = "";
        try {
            encodedLogin = URLEncoder.encode(login, "UTF-8");
            encodedPassword = URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            log.error(ex);
            return;
        }
        try {
            // A random value from 0 to 9999998 fills the path segment, so repeated lookups use
            // different URLs, for example "/accounts/4821?login=...". Locale.US keeps that number
            // in ASCII digits.
            String query = String.format(Locale.US, "%s/accounts/%d?login=%s&password=%s&company=%s", MyApp.API_ADDRESS, generator.nextInt(9999999), encodedLogin, encodedPassword, MyApp.COMPANY);
            client.get(query, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject result) {
                    List<Account> accounts = new ArrayList<Account>();
                    if (listener != null) {
                        Account account = new Account();
                        // getString throws when id, balance or currency_code is missing, while
                        // optString gives "" for a missing did_number or serial.
                        try {
                            account.id = result.getString(ID);
                            account.balance = result.getString(BALANCE);
                            account.currencyCode = result.getString(CURRENCY_CODE);
                            account.didNumber = result.optString(DID_NUMBER, "");
                            // The response carries no rate, so it is set empty here.
                            account.rate = "";
                            account.serial = result.optString(SERIAL, "");
                        } catch (JSONException ex) {
                            account = null;
                        }
                        accounts.add(account);
                        listener.onGet(accounts);
                    }
                }

                @Override
                public void onFailure(Throwable e, JSONObject response) {
                    if (listener != null) {
                        // The server's "message" field is preferred, and the exception text is
                        // used only when that key is absent.
                        listener.onFailure(response.optString("message", e.toString()));
                    }
                }

                @Override
                public void onFailure(Throwable e, String content) {
                    if (listener != null) {
                        listener.onFailure(e.toString());
                    }
                }
            });
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

	 public static void post(String login, String password, String firstname, String lastname, String email , final AccountRestClientResultListener listener) {
		 // Unlike get, this URL has no random segment and the credentials travel as form fields,
		 // not in the query string.
		 String query = String.format("%s/accounts", MyApp.API_ADDRESS);
         RequestParams params = new RequestParams();
         params.put("login", login);
         params.put("password", password);
         params.put("first_name", firstname);
         params.put("last_name", lastname);
         params.put("email", email);
         params.put("company", MyApp.COMPANY);
	     try{
	    	 client.post(query, params, new JsonHttpResponseHandler() {
                 @Override
                 public void onSuccess(int statusCode, JSONObject response) {
                     if(listener != null){
                         // If the response has no "message" key, the listener still gets the
                         // status code, paired with "".
                         String message="";
                         try {
                                message = response.getString("message");
                                Log.i("JAVA", message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                         listener.onPost(statusCode, message);
                     }
                 }

                 @Override
                 public void onFailure(Throwable e, JSONObject response) {
                     // The message falls back to the exception text when the error body lacks
                     // "message".
                     String message = "";
                     try {
                             message = response.getString("message");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            message = e.toString();
                        }
                        finally {
                         // The finally block guarantees the listener hears of the failure
                         // whichever branch set the message.
                         if (listener != null) {
                             listener.onFailure(message);
                         }
                     }

                 }

                 @Override
                 public void onFailure(Throwable e, String content) {
                     // no JSON answer, or none at all (the network failed)
                     if (listener != null) {
                         listener.onFailure(e.toString());
                     }
                 }
             });
	     } catch(Exception ex){
	    	 log.error(ex.getMessage(),ex);
	     }
	 }

}
