/*
 * Sends a voucher assignment as a form POST through one shared asynchronous HTTP client. The
 * login, company and voucher number go in the body, and the request path includes a random number.
 * The JSON "message" field of the response is handed to the listener: onPost on success, onFailure
 * on failure. Errors thrown while starting the request are logged and not passed to the listener.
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

public class VoucherRestClient {

    private static Random generator = new Random();

    private static AsyncHttpClient client = new AsyncHttpClient();
    static Logger log = Logger.getLogger(VoucherRestClient.class);

    public static void assignVoucher(String userName, String password, String voucher, final VoucherRestClientResultListener listener) {
        // Random path segment from 0 to 9999998. Locale.US makes %d print plain ASCII digits
        // whatever the device locale.
        int requestIndex = generator.nextInt(9999999);
        String url = String.format(Locale.US, "%s/vouchers/%d/", MyApp.API_ADDRESS, requestIndex);

        RequestParams params = new RequestParams();
        params.put("login", userName);
        params.put("password", password);
        params.put("company", MyApp.COMPANY);        
        params.put("voucher", voucher);
        
        try {
            client.post(url, params, new JsonHttpResponseHandler(){
            	@Override
                public void onSuccess(int statusCode, JSONObject response) {
                    if(listener!=null) {
                    	String msg = "";
                    	try {
                            // If the response has no "message" field, the listener still gets the
                            // status code with an empty message.
                            msg = response.getString("message");
						} catch (JSONException e) {
							e.printStackTrace();
						}
                        listener.onPost(statusCode, msg);
                    }
                }

                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                	String msg = "";
                	try {
                        msg = errorResponse.getString("message");
					} catch (JSONException ex) {
						ex.printStackTrace();
						// If the error JSON has no "message" field, the throwable's text is passed
						// on instead. The finally block makes sure the listener is always called.
						msg = e.toString();
					} finally {
                        if (listener != null) {
                            listener.onFailure(msg);
                        }
                    }
                }
            });
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
    
}
