/*
 * Requests operator configuration and an operator logo over HTTP with one shared asynchronous
 * client, reporting results to a RestClientListener through onSuccess or onFailure with a string.
 * fetchSettings hands the listener the string under the response's "data" field. fetchLogo decodes
 * the returned bytes as a bitmap and writes it as a PNG into the app's files directory under the
 * given image name, after checking that the resolved path stays inside that directory. Both build
 * their URL from MyApp.OPERATOR_API_ADDRESS, an action segment and a random number, and results
 * arrive later through the client's callbacks, not on return.
 */
package com.beldenia.admsipphone;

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
import java.io.IOException;
import java.util.Locale;
import java.util.Random;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class OperatorSettingsFetcher {

    /**
     * Shared source of the random last URL segment, a number from 0 to 9999998.
     */
    private static Random generator = new Random();
    /**
     * One client serves both methods, so the timeout set by either call applies to every request
     * made through it.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    static Logger log = Logger.getLogger(OperatorSettingsFetcher.class);

    public static void fetchSettings(String operatorCode, final RestClientListener listener){
        // A draw of 42, for example, gives OPERATOR_API_ADDRESS followed by
        // "/read_configuration/42/"; the operator code is sent as a request parameter.
        String query =  String.format(Locale.US,"%s/%s/%d/",MyApp.OPERATOR_API_ADDRESS,"read_configuration",generator.nextInt(9999999));
        RequestParams params = new RequestParams();
        params.put("operatorCode", operatorCode);

        try {
            client.setTimeout(MyApp.HTTP_TIMEOUT);
            client.get(query, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode,JSONObject response) {

                    // With a null listener the response is dropped.
                    if (listener != null) {
                        String jsonResponse = "";
                        try {
                            // A missing "data" key throws JSONException, which is reported through
                            // onFailure and keeps onSuccess from being called.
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
                public void onFailure(Throwable throwable, JSONObject jsonObject) {
                    String strError = "";
                    // A null body, or one without "message", falls back to the exception's
                    // message; finally makes sure the listener hears of the failure in both cases.
                    try{
                        strError =  jsonObject.getString("message");
                    }catch (Exception ex){
                        strError = ex.getMessage();
                    }finally {
                        if (listener != null) listener.onFailure(strError);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // Failures without a JSON body report an empty message.
                    if (listener != null) listener.onFailure("");
                }


                @Override
                public void onFailure(Throwable throwable, String s) {
                    if (listener != null) listener.onFailure("");
                }
            });

        } catch (Exception e) {
            // Errors while setting up the request are only logged, and the listener gets no
            // callback.
            log.error(e.getMessage(), e);
        }
    }

    public static void fetchLogo(final String imageName,final Context context,final RestClientListener listener){
        try {
            // An empty name fails at once without a request; a null name throws here and reaches
            // the catch below, which reports the same message.
            if(imageName.equals("")){
                listener.onFailure("image is empty");
            }else {
                String httpLogoQuery = String.format(Locale.US, "%s/%s/%d/", MyApp.OPERATOR_API_ADDRESS, "logo", generator.nextInt(9999999));
                Log.i("JAVA", httpLogoQuery);
                RequestParams params = new RequestParams();
                params.put("imageName", imageName);
                client.setTimeout(MyApp.HTTP_TIMEOUT);
                client.get(httpLogoQuery, params, new BinaryHttpResponseHandler() {
                    @Override
                    public void onSuccess(byte[] imageData) {
                        try {
                            // decodeByteArray returns null for bytes it cannot decode, which makes
                            // compress throw and ends in IMAGE_SAVE_FAILED.
                            Bitmap bitmap  = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                            File filesDir = context.getFilesDir();
                            File file = new File(filesDir, imageName);
                            // A name that resolves outside the files directory, such as one with
                            // ".." segments, is refused before any file is opened.
                            if (!isInsideDirectory(filesDir, file)) {
                                listener.onFailure(Utils2.IMAGE_SAVE_FAILED);
                                return;
                            }
                            // try-with-resources closes the stream even when compress or flush
                            // fails.
                            try (FileOutputStream fStream = new FileOutputStream(file)) {
                                // PNG is lossless, so the quality argument 100 does not change the
                                // output.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fStream);
                                fStream.flush();
                            }
                            listener.onSuccess(Utils2.IMAGE_SAVE_SUCCESS);
                        }catch (Exception ex){
                            ex.printStackTrace();
                            listener.onFailure(Utils2.IMAGE_SAVE_FAILED);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        Log.i("JAVA","image read failed");
                        Log.i("JAVA",s);
                        // The server's error text is passed on as received.
                        listener.onFailure(s);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        if (listener != null) listener.onFailure("Can't get image");
                    }
                });
            }
        }catch (Exception ex){
            listener.onFailure("image is empty");
        }


    }

    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Appending the separator stops a sibling directory named "files2" from matching "files",
        // and it also rejects the directory itself.
        return filePath.startsWith(directoryPath + File.separator);
    }
}
