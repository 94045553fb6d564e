/*
 * Requests operator configuration and the operator logo through one shared asynchronous HTTP
 * client, and reports results to a RestClientListener. fetchSettings passes the response's data
 * field to the listener as a string. fetchLogo decodes the returned image and saves it as a PNG in
 * the app's files directory. Both build the URL from MyApp.OPERATOR_API_ADDRESS, an endpoint name
 * and a random number, and send the code or image name as a query parameter. Results arrive later
 * through the client's callbacks, not as return values.
 */
package com.beldenia.Vokome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Random;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class OperatorSettingsFetcher {

    private static Random generator = new Random();
    /**
     * Shared by both methods. Each call sets the timeout to MyApp.HTTP_TIMEOUT (10,000 ms) before
     * its request, and that setting applies to every request this client makes.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    static Logger log = Logger.getLogger(OperatorSettingsFetcher.class);

    public static void fetchSettings(String operatorCode, final RestClientListener listener) {
        // The random number lies in 0 to 9999998 and becomes the last path segment. For example,
        // 42 gives <base>/read_configuration/42/, so repeated requests use different URLs.
        String query = String.format(Locale.US, "%s/%s/%d/", MyApp.OPERATOR_API_ADDRESS, "read_configuration", generator.nextInt(9999999));
        RequestParams params = new RequestParams();
        params.put("operatorCode", operatorCode);
        try {
            client.setTimeout(MyApp.HTTP_TIMEOUT);

            client.get(query, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    if (listener != null) {
                        String jsonResponse = "";

                        try {
                            // Only the data field is handed on. A response without it reports the
                            // JSON exception's message through onFailure instead of calling
                            // onSuccess.
                            jsonResponse = response.getString("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onFailure(e.getMessage());
                            return;
                        }

                        listener.onSuccess(jsonResponse);
                    }
                }

                @Override
                public void onFailure(Throwable e, JSONObject response) {
                    // If response is null or has no message field, the caught exception's message
                    // is used. The finally block notifies the listener in either case.
                    String message = "";
                    try {
                        message = response.getString("message");
                    } catch (Exception ex) {
                        message = ex.getMessage();
                    } finally {
                        if (listener != null) {
                            listener.onFailure(message);
                        }
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    // The other two failure overloads have no server message and report an empty
                    // string.
                    if (listener != null) {
                        listener.onFailure("");
                    }
                }

                @Override
                public void onFailure(Throwable e, String content) {
                    if (listener != null) {
                        listener.onFailure("");
                    }
                }
            });
        } catch (Exception e) {
            // An exception while starting the request is only logged; the listener is not called.
            log.error(e.getMessage(), e);
        }
    }


    public static void fetchLogo(String imageName,  final Context context, final RestClientListener listener) {
        try {
            // An empty name fails at once without sending a request. A null name throws here, and
            // the outer catch reports the same message.
            if (imageName.equals("") == false) {
                final String httpLogoQuery  = String.format(Locale.US, "%s/%s/%d/", MyApp.OPERATOR_API_ADDRESS, "logo", generator.nextInt(9999999));
                Log.i("JAVA", httpLogoQuery);
                RequestParams params = new RequestParams();
                params.put("imageName", imageName);

                client.setTimeout(MyApp.HTTP_TIMEOUT);
                client.get(httpLogoQuery, params, new BinaryHttpResponseHandler() {
                    @Override
                    public void onSuccess(byte[] imageData) {
                        try {
                            File filesDir = context.getFilesDir();
                            File file = new File(filesDir, imageName);
                            // Canonical paths resolve .. segments and links, so the file must lie
                            // inside filesDir. For example, logo.png passes, while ../logo.png
                            // resolves to the parent directory and is rejected.
                            if (!file.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
                                listener.onFailure(Utils2.IMAGE_SAVE_FAILED);
                                return;
                            }
                            // decodeByteArray returns null for bytes it cannot decode. compress
                            // then throws, and the catch reports IMAGE_SAVE_FAILED.
                            Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                            try (FileOutputStream stream = new FileOutputStream(file)) {
                                // PNG is lossless, so the quality argument of 100 has no effect.
                                // try-with-resources closes the stream even if compress throws.
                                image.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                stream.flush();
                            }
                            listener.onSuccess(Utils2.IMAGE_SAVE_SUCCESS);
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onFailure(Utils2.IMAGE_SAVE_FAILED);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        Log.i("JAVA", "image read failed");
                        Log.i("JAVA", content);
                        // The response body text is passed on as the failure message.
                        listener.onFailure(content);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        if (listener != null) {
                            listener.onFailure("Can't get image");
                        }
                    }
                });
            } else {
                listener.onFailure("image is empty");
            }
        } catch (Exception e) {
            listener.onFailure("image is empty");
        }
    }
}
