/*
 * Posts a balance transfer between two accounts to the API and reports only whether it worked. The
 * listener never gets a message: success and every failure kind pass "". The call returns at once,
 * and the result arrives later through the handler callbacks.
 */
package com.beldenia.Vokome;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Locale;
import java.util.Random;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class BalanceTransferService {

    private static Random generator = new Random();
    private static AsyncHttpClient client = new AsyncHttpClient();

    static Logger log = Logger.getLogger(BalanceTransferService.class);

    public static void transfer(String fromAccount, String fromPasswd, String toAccount, String amount, final RestClientListener listener) {

        // The timeout is set on the shared static client, so the 10000 ms (10 s) limit also holds
        // for any later request made through it.
        client.setTimeout(10000);
        // A random value from 0 to 9999998 fills the path, for example "/balance-transfer/4821/".
        String query = String.format(Locale.US, "%s/balance-transfer/%d/", MyApp.API_ADDRESS, generator.nextInt(9999999));

        RequestParams params = new RequestParams();
        params.put("from_account", fromAccount);
        params.put("from_password", fromPasswd);
        params.put("to_account", toAccount);
        params.put("amount", amount);
        params.put("company", MyApp.COMPANY);

        try {

            client.post(query, params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, JSONObject responseJSONObject) {
                    // The response body is ignored, so any reply the handler counts as success is
                    // reported the same way.
                    if (listener != null) listener.onSuccess("");
                }

                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    // All three failure overloads report identically, so the listener cannot tell
                    // a server error from a network failure.
                    if (listener != null) listener.onFailure("");
                }

                @Override
                public void onFailure(Throwable e) {
                    if (listener != null) listener.onFailure("");
                }

                @Override
                public void onFailure(Throwable e, String responseBody) {
                    if (listener != null) listener.onFailure("");
                }

            });
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }
}
