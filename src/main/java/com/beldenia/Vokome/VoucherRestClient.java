/*
 * Posts a voucher redemption to the API through one shared asynchronous HTTP client and passes the
 * JSON reply to a VoucherRestClientResultListener. The reply's "message" field is forwarded on
 * success and on failure. If that field cannot be read, success passes an empty string and failure
 * passes the error's text.
 */
package com.beldenia.Vokome;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Locale;
import java.util.Random;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class VoucherRestClient {
	
	private static Random generator = new Random();
	private static AsyncHttpClient client = new AsyncHttpClient();
	static Logger log = Logger.getLogger(VoucherRestClient.class);

	public static void assignVoucher(String login, String password,
			String voucherNumber, final VoucherRestClientResultListener listener) {
		
		// The path carries a random number from 0 to 9999998; Locale.US keeps its digits ASCII.
		String url = String.format(Locale.US, "%s/vouchers/%d/", MyApp.API_ADDRESS, 
				generator.nextInt(9999999));

		// Set the post params
		RequestParams params = new RequestParams();
		// Sent as form parameters in the POST body.
		params.put("login", login);
		params.put("password", password);
		params.put("company", MyApp.COMPANY);
		params.put("voucher", voucherNumber);
		
		try {
			client.post(url, params, new JsonHttpResponseHandler() {

				/**
				 * On Success
				 */
				@Override
				public void onSuccess(int statusCode, JSONObject response) {

					// Without a listener the reply is dropped.
					if (listener != null) {

						String message = "";
						try {
							message = response.getString("message");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						listener.onPost(statusCode, message);

					}
				}

				/**
				 * On Failure
				 */
				@Override
				public void onFailure(Throwable error, JSONObject errorResponse) {

					String message = "";
					try {
						message = errorResponse.getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
						message = error.toString();
					} finally {
						// Inside finally, so the listener hears of the failure even when the
						// message field is missing.
						if (listener != null) {
							listener.onFailure(message);
						}
					}
				}

			});
		} catch (Exception e) {

			// Errors thrown while starting the request are only logged; the listener is not
			// called.
			log.error(e.getMessage(), e);
		}
	}
}
