/*
 * Talks to a REST backend with the loopj AsyncHttpClient. It fetches the list of product SKU ids
 * and posts purchase data with its signature for verification on the server. Requests return at
 * once, and results arrive later through RestResultListener callbacks. The base URL and company id
 * come by reflection from static fields of the app's Application class. Logging through the
 * helpers is gated on MyApp.DEBUG.
 */
package com.beldenia.billing.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.beldenia.Vokome.MyApp;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsManager {
    /**
     * Shared flag that verifyOnServer returns; this class assigns it only in that method's catch,
     * to false.
     */
    private static boolean result;

    /**
     * Callback for asynchronous REST results. onFailure gets the server's message text when one is
     * available and an empty string otherwise.
     */
    public interface RestResultListener {
        void onSuccess(int statusCode, JSONObject response);

        void onFailure(String response);
    }

    /**
     * Sends a GET to API_ADDRESS/playStoreProducts/list/COMPANY/N/, where N is a random number
     * from 0 to 9999998. The response reaches listener later, while an exception thrown while
     * queuing the request goes at once to onFailure with its message.
     */
    private static void loadFromServer(Context context, final RestResultListener listener) {
        final AsyncHttpClient client = new AsyncHttpClient();
        String link = String.format(Locale.US, "%s/playStoreProducts/list/%s/%d/",  appSetting(context, "API_ADDRESS"), appSetting(context, "COMPANY"), generator.nextInt(9999999));
        try {
            if (MyApp.DEBUG)
                Log.i(TAG, "tracing ....");

            client.get(link, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    if (listener != null) {
                        if (MyApp.DEBUG)
                            Log.i(TAG, "loading products response ok");
                        listener.onSuccess(statusCode, response);
                    }
                }

                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    if (MyApp.DEBUG) {
                        Log.e(TAG, "loading products response failure");
                    }
                    String message = "";
                    try {
                        Log.i(TAG, errorResponse.getString("message"));
                        message = errorResponse.getString("message");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        message = e.toString();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (listener != null) {
                            listener.onFailure(message);
                        }
                    }

                }

                // Non-JSON error bodies and bare failures carry no message, so listener gets an
                // empty string.
                @Override
                public void onFailure(Throwable e, String response) {
                    if (listener != null) {
                        listener.onFailure("");
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    if (listener != null) {
                        listener.onFailure("");
                    }
                }
            });


        } catch (Exception e) {
            if (listener != null) {
                listener.onFailure(e.getMessage());
            }
        }
    }


    private static final String TAG = "InAppBilling-ProductsManager";
    /**
     * Supplies the random trailing path segment, so repeated requests use different URLs.
     */
    private static Random generator = new Random();

    /**
     * Returns before the server answers; skuIdList is filled later with one entry per element of
     * the response's sku array, in order. The caller gets no completion signal. On failure or a
     * missing sku key the list is left unchanged, apart from entries added before a bad element.
     */
    public static void loadProducts(final ArrayList<String> skuIdList, Context context) {
        logDebug("Loading skuIds from server");
        loadFromServer(context, new RestResultListener() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                logDebug("sku loaded >> " + response.toString());
                try {
                    JSONArray ids = response.getJSONArray("sku");
                    for (int i = 0; i < ids.length(); i++) {
                        skuIdList.add(ids.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String response) {
                logError(response);
            }
        });
    }

    /**
     * POSTs the form fields login and password (from the default shared preferences keys username
     * and password), company, purchaseData and dataSignature to
     * API_ADDRESS/playStorePurchase/verify/N/. The verdict reaches listener asynchronously, while
     * the returned boolean is read right after the request is queued.
     */
    public static boolean verifyOnServer(String signature, String data, Context context,final RestResultListener listener) {
        logDebug("@@@@@@ " + signature);
        logDebug("@@@@@@ " + data);
        AsyncHttpClient client = new AsyncHttpClient();
        String link = String.format(Locale.US, "%s/playStorePurchase/verify/%d/",  appSetting(context, "API_ADDRESS"), generator.nextInt(9999999));
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        logDebug("## username " + sharedPrefs.getString("username", ""));
        RequestParams r = new RequestParams();
        r.put("login", sharedPrefs.getString("username", ""));
        r.put("password", sharedPrefs.getString("password", ""));
        r.put("company", appSetting(context, "COMPANY"));
        r.put("purchaseData", data);
        r.put("dataSignature", signature);
        try {
            logDebug("tracing ....");
            logDebug("Query Link: " + link);
            client.post(link, r, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    try {
                        logDebug(response.getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    logDebug("consume success");
                    listener.onSuccess(statusCode, response);
                }

                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    logError("consume failure");
                    try {
                        logError(errorResponse.getString("message"));
                        listener.onFailure(errorResponse.getString("message"));
                    } catch (JSONException e1) {
                        logError(e1.getMessage());
                        e1.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    if (listener != null) {
                        listener.onFailure("");
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    if (listener != null) {
                        listener.onFailure("");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            logError("Error occurred in verifyOnServer(): " + e.getMessage());
            result = false;
        }
        logDebug("verifyOnServer() result is " + String.valueOf(result));
        return result;
    }

    /**
     * A static setting (API_ADDRESS, COMPANY) of the running app's own MyApp, the Application.
     */
    static String appSetting(Context context, String name) {
        // Reads a public static field of the given name from the Application's runtime class by
        // reflection. Any failure, such as a missing field or a non-String value, yields null.
        try {
            return (String) context.getApplicationContext().getClass().getField(name).get(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Both log helpers print only when MyApp.DEBUG is true, so nothing is logged through them
     * otherwise.
     */
    static void logDebug(String msg) {
        if (MyApp.DEBUG)
            Log.d(TAG, msg);
    }

    static void logError(String msg) {
        if (MyApp.DEBUG)
            Log.e(TAG, msg);
    }
}
