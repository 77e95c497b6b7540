/*
 * Runs one HTTP request, described by a UrlRequest, on a background thread and hands the status
 * code and response body to a callback. executeRequest starts a thread that runs executeConnect.
 * Each pass of its loop opens a connection, sets the method and timeouts, writes the body if there
 * is one, and reads the status. A 200 ends the loop and delivers the body. Any other status
 * retries until the retry count is used up, then delivers the server's error body. An exception
 * ends the loop at once and reports 400 with null data, so the callback is the only place the
 * outcome is seen.
 */
package com.zenvarel.jcas.vendor.utils;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * download from target url
 */
public class HttpDownload {
    private static final String TAG = "HttpDownload";
    /**
     * Both timeouts are in milliseconds, so connecting and each read may block for up to 8 seconds
     * before an exception ends the request.
     */
    private static final int READ_TIMEOUT = 8000;
    private static final int CONNECT_TIMEOUT = 8000;
    private static final int BUFFER_SIZE = 4 * 1024;
    private final UrlRequest mRequest;
    private final HttpDownloadCallback mDownloadCB;

    /**
     * callback for http download
     */
    public interface HttpDownloadCallback {
        /**
         * call when http download finish
         *
         * @param responseCode http response code
         * @param data         http response data
         */
        void httpDownloadCB(int responseCode, byte[] data);
    }

    /**
     * widevine http download
     *
     * @param request    request http get
     * @param downloadCB download callback
     */
    public HttpDownload(@NonNull UrlRequest request, @NonNull HttpDownloadCallback downloadCB) {
        mRequest = request;
        mDownloadCB = downloadCB;
    }

    /**
     * execute request get/post
     */
    public void executeRequest() {
        // Each call starts a new thread, so the callback runs on that thread, not on the caller's,
        // and repeated calls send the request again in parallel.
        Thread downloadThread = new Thread(this::executeConnect);
        downloadThread.start();
    }

    private void executeConnect() {
        // The retry count is the number of extra attempts after the first: with the default of 1,
        // two non-200 replies in a row reach the callback, and only the second is reported.
        int retry = mRequest.getRetryCount();
        boolean connecting = true;
        while (connecting) {
            try {
                // A new URL and connection are built on every pass, so a retry repeats the whole
                // request, body and headers included.
                URL url = new URL(mRequest.getUrl());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                if (connection != null) {
                    connection.setConnectTimeout(CONNECT_TIMEOUT);
                    connection.setReadTimeout(READ_TIMEOUT);
                    connection.setInstanceFollowRedirects(true);
                    // With no method set the request defaults to POST, even when no body is sent.
                    if (mRequest.getMethod() != null) {
                        connection.setRequestMethod(mRequest.getMethod());
                    } else {
                        connection.setRequestMethod("POST");
                    }
                    // Fixed-length streaming must be set before connect, so that the exact byte
                    // count goes out as the content length; the extra headers are added only on
                    // this path, when a body is sent.
                    if (mRequest.getData() != null) {
                        connection.setDoOutput(true);
                        byte[] httpBody = mRequest.getData();
                        connection.setRequestProperty("Content-Type","application/octet-stream");
                        String userData = mRequest.getAdditionalUserdata();
                        if (userData != null) {
                            setAdditionalUserData(connection, userData);
                        }
                        connection.setFixedLengthStreamingMode(httpBody.length);
                        connection.connect();
                        OutputStream os = connection.getOutputStream();
                        os.write(httpBody);
                        os.close();
                    } else {
                        connection.connect();
                    }
                    // For a request without a body this call is what actually sends it and waits
                    // for the reply.
                    int responseCode = connection.getResponseCode();
                    Log.i(TAG, String.format("executeConnect responseCode:%d ", responseCode));
                    // Only 200 counts as success; any other 2xx, such as 204, goes through the
                    // retry path like an error.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        connecting = false;
                        mDownloadCB.httpDownloadCB(responseCode, getResponseBytes(connection));
                    } else {
                        Log.w(TAG, String.format("execute connect error:%d, retryCount:%d ", responseCode, retry));
                        if (retry > 0) {
                            connecting = true;
                            retry--;
                        } else {
                            connecting = false;
                            Log.e(TAG, "retry fail");
                            // When retries run out the callback still gets the real status code
                            // and whatever error body the server returned.
                            mDownloadCB.httpDownloadCB(responseCode, getResponseBytes(connection));
                        }
                    }
                    connection.disconnect();
                } else {
                    Log.e(TAG, "connect is null");
                    connecting = false;
                    mDownloadCB.httpDownloadCB(HttpURLConnection.HTTP_NOT_FOUND, null);
                }
            } catch (IOException | IllegalStateException | NullPointerException e) {
                e.printStackTrace();
                connecting = false;
                mDownloadCB.httpDownloadCB(HttpURLConnection.HTTP_BAD_REQUEST, null);
            }
        }
    }

    /**
     * For 200 reads the input stream, and an IOException there yields an empty array; any other
     * code reads the error stream, and an empty array when there is none (no response body).
     */
    private byte[] getResponseBytes(HttpURLConnection connection) throws IOException {
        InputStream inputStream;
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            try {
                inputStream = connection.getInputStream();
            } catch (IOException e) {
                return new byte[0];
            }
        } else {
            inputStream = connection.getErrorStream();
            if (inputStream == null) {
                return new byte[0];
            }
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead;
        // read returns -1 only at end of stream, and each pass copies just the bytesRead bytes it
        // filled, since the last chunk is usually shorter than 4096.
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        return outputStream.toByteArray();
    }

    /**
     * Expects an object whose additional_userdata array holds key and value pairs; each pair
     * becomes a request header through addRequestProperty, so a repeated key adds another value
     * rather than replacing the first.
     */
    private void setAdditionalUserData(HttpURLConnection connection, String userData) {
        try {
            JSONObject jObject = new JSONObject(userData);
            JSONArray userDataList = jObject.getJSONArray("additional_userdata");
            for (int i = 0; i < userDataList.length(); i++) {
                JSONObject entry = userDataList.getJSONObject(i);
                String key = entry.optString("key");
                String value = entry.optString("value");
                // optString yields an empty string for a missing field, so an entry lacking either
                // its key or its value is skipped.
                if (!key.isEmpty() && !value.isEmpty()) {
                    connection.addRequestProperty(key, value);
                    Log.i(TAG, "addRequestProperty " + key + ", " + value);
                }
            }
        } catch (JSONException e) {
            // A parse error stops the loop, but headers added before it stay on the connection and
            // the request still goes ahead.
            Log.w(TAG, "additional userdata got exception");
        }
    }
}
