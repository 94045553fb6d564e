/*
 * Requests call rates from the REST API with asynchronous HTTP GETs and hands the parsed results
 * to a RateRestClientResultListener. Each request puts the URL-encoded login, password and
 * MyApp.COMPANY in the URL path and ends with a random number, so repeated calls use different
 * URLs. get fills onGet with a list of Rate objects, and getRate fills onCallRate with one rate
 * string. Both methods share one static AsyncHttpClient and one Random.
 */
package com.beldenia.Vokome;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateRestClient {

    private static AsyncHttpClient client = new AsyncHttpClient();
    private static Random generator = new Random();
    static Logger log = Logger.getLogger(RateRestClient.class);


    public static void get(String login, String password, Map<String, String> params, final RateRestClientResultListener listener) {
        /// URL-encode login/password for use in the path
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            login = URLEncoder.encode(login, "UTF-8");
            password = URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            log.error(e1.getMessage(), e1);
        }

        // The random segment is in 0..999998, giving for example
        // API_ADDRESS/rates/user%40mail/pw/COMPANY/4821.
        String url = String.format(Locale.US, "%s/rates/%s/%s/%s/%d",
                MyApp.API_ADDRESS,
                login,
                password,
                MyApp.COMPANY,
                generator.nextInt(999999));

        // A map with one pair {a=1} yields "?a=1&": every pair ends with '&', including the last
        // one, and an empty map adds no '?'.
        if (params.size() > 0) {
            url += "?";
        }

        for (Map.Entry<String, String> param : params.entrySet()) {
            try {
                url += URLEncoder.encode(param.getKey(), "UTF-8") + "=" + URLEncoder.encode(param.getValue(), "UTF-8") + "&";
            } catch (UnsupportedEncodingException e1) {
                log.error(e1.getMessage(), e1);
            }
        }

        try {
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject result) {
                    List<Rate> rates = new ArrayList<Rate>();
                    if (listener != null) {
                        try {
                            // If total_count or rates is missing or malformed, a JSONException is
                            // thrown and the listener is not called at all.
                            int total_count = result.getInt("total_count");

                            if (total_count > 0) {
                                JSONArray jsonRates = result.getJSONArray("rates");
                                for (int i = 0; i < jsonRates.length(); i++) {
                                    JSONObject obj = jsonRates.getJSONObject(i);
                                    // Entries that come back as null are skipped, so the list can
                                    // be shorter than jsonRates.
                                    if (obj != null) {
                                        Rate rate = new Rate(obj);
                                        rates.add(rate);
                                    }
                                }
                            }
                            // When total_count is 0 or less, onGet still runs, with an empty list.
                            listener.onGet(rates);
                        }
                        catch (JSONException e2) {
                        }
                    }
                }
            });
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }


    /**
     * The destination is encoded like the credentials and goes in its own path segment. The
     * listener must be non-null, because the success callback calls it without a check.
     */
    public static void getRate(String login, String password, String destination, final RateRestClientResultListener listener) {
        try {
			/// URL-encode login/password for use in the path
			login = URLEncoder.encode(login, "UTF-8");
			password = URLEncoder.encode(password, "UTF-8");
			destination = URLEncoder.encode(destination, "UTF-8");

            String url = String.format(Locale.US, "%s/callRate/%s/%s/%s/%s/%d",
                    MyApp.API_ADDRESS,
                    login,
                    password,
                    MyApp.COMPANY,
                    destination,
                    generator.nextInt(999999));

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject result) {
                    try {
                        // A reply without a "rate" key is only printed and never reaches the
                        // listener.
                        listener.onCallRate(result.getString("rate"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (UnsupportedEncodingException e1) {
            log.error(e1.getMessage(), e1);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
