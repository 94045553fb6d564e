/*
 * Posts a password-reset request as form parameters (email plus MyApp.COMPANY) and reduces every
 * outcome to a message string for a ResetPasswordRestClientListener. Success goes to onPost with
 * the HTTP status, and every failure goes to onFailure.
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

public class ResetPasswordRestClient {

    private static Random generator = new Random();
    private static AsyncHttpClient client = new AsyncHttpClient();
    static Logger log = Logger.getLogger(ResetPasswordRestClient.class);

    public static void sendEmail(String email, final ResetPasswordRestClientListener listener) {

        // The random path segment is in 0..9999998, so repeated requests use different URLs.
        String url = String.format(Locale.US, "%s/resetPassword/%d/", MyApp.API_ADDRESS,
                generator.nextInt(9999999));
        RequestParams params = new RequestParams();

        params.put("email", email);
        params.put("company", MyApp.COMPANY);

        try {
            client.post(url, params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusResponse, JSONObject response) {
                    if (listener != null) {
                        // Starts empty, so a success body without "message" reaches onPost as "".
                        String message = "";
                        try {
                            message = response.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onPost(statusResponse, message);
                    }
                }

                @Override
                public void onFailure(Throwable error, JSONObject errorResponse) {
                    String message = "";
                    try {
                        message = errorResponse.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // When the error body has no "message", the Throwable's text is passed on
                        // instead. The finally block makes sure the listener still receives it.
                        message = error.toString();
                    } finally {
                        if (listener != null)
                            listener.onFailure(message);
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    // Failures without a JSON body report an empty message, which
                    // ResetPasswordActivity shows as its generic failure text.
                    if (listener != null)
                        listener.onFailure("");
                }

                @Override
                public void onFailure(Throwable error, String errorResponse) {
                    if (listener != null)
                        listener.onFailure("");
                }
            });
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
