/*
 * Posts a password-reset request carrying the email and MyApp.COMPANY as form parameters and
 * reports the outcome to a ResetPasswordRestClientListener. A JSON success reply forwards its
 * status code and "message" to onPost. A JSON error reply forwards its "message" to onFailure,
 * while error replies with plain text or no body forward an empty string.
 */
package com.beldenia.admsipphone;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Locale;
import java.util.Random;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordRestClient {

	private static Random generator = new Random();
	private static AsyncHttpClient client = new AsyncHttpClient();
	static Logger log = Logger.getLogger( ResetPasswordRestClient.class );
	
	public static void sendEmail(String email, final ResetPasswordRestClientListener listener) {
		
		// The random segment from nextInt(9999999), 0 to 9999998, makes each request URL likely to
		// differ.
		String url = String.format(Locale.US, "%s/resetPassword/%d/", MyApp.API_ADDRESS, generator.nextInt(9999999));	
		RequestParams requestParams = new RequestParams();
		requestParams.put("email", email);
		requestParams.put("company", MyApp.COMPANY);
		try {
			client.post(url, requestParams, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					if (listener != null) {
						// Stays empty if the reply has no "message", so onPost then receives "".
						String message = "";
						try {
							message = response.getString("message");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						listener.onPost(statusCode, message);
					}
				}
				@Override
				public void onFailure(Throwable throwable, JSONObject response) {
					String message = "";
					try {
						message = response.getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
						// When the error body lacks "message", the throwable's text is reported
						// instead; finally makes onFailure run in both cases.
						message = throwable.toString();
					} finally {
						if (listener != null) {
							listener.onFailure(message);
						}
					}
				}
				
				@Override
				public void onFailure(Throwable throwable, String response) {
					if (listener != null) {
						// No message code is available here, so the activity falls back to its
						// generic failure text.
						listener.onFailure("");
					}
				}
				
				@Override
				public void onFailure(Throwable throwable) {
					if (listener != null) {
						listener.onFailure("");
					}
				}
			});
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
