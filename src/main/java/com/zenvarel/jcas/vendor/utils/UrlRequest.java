package com.zenvarel.jcas.vendor.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * http request parameters for HttpDownload
 */
public class UrlRequest {
    /**
     * Parameters read by HttpDownload. Defaults are no body, one retry, zero delay, a null method
     * (POST) and no additional userdata.
     */
    private final String mUrl;
    private byte[] mData;
    private int mRetryCount;
    /**
     * Stored and returned only; HttpDownload does not wait between retries.
     */
    private int mRetryDelay;
    private String mMethod;
    private String mAdditionalUserdata;

    /**
     * request with url
     *
     * @param url http url
     */
    public UrlRequest(@NonNull String url) {
        mData = null;
        // One retry means up to two attempts in total.
        mRetryCount = 1;
        mRetryDelay = 0;
        mMethod = null;
        mUrl = url;
    }

    /**
     * request with url and data
     *
     * @param url  http url
     * @param data request data
     */
    public UrlRequest(String url, @Nullable byte[] data) {
        this(url);
        // A null body means connect without writing output.
        mData = data;
    }

    /**
     * request with url and data and retry params
     *
     * @param url        http url
     * @param data       request data
     * @param retryCount retry time
     * @param retryDelay delay before each retry
     */
    public UrlRequest(String url, @Nullable byte[] data, int retryCount, int retryDelay) {
        this(url, data);
        mRetryCount = retryCount;
        mRetryDelay = retryDelay;
    }

    /**
     * request with url and data and retry params and request method
     *
     * @param url        http url
     * @param data       request data
     * @param retryCount retry time
     * @param retryDelay delay before each retry
     * @param method     request method.
     */
    public UrlRequest(String url, @Nullable byte[] data, int retryCount, int retryDelay, String method) {
        this(url, data, retryCount, retryDelay);
        // Null keeps the POST default in HttpDownload.
        mMethod = method;
    }

    /**
     * get the request url.
     *
     * @return the request url.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Get the request data.
     *
     * @return the data bytes to send to server, may be null.
     */
    public byte[] getData() {
        return mData;
    }

    /**
     * Get the retry count, if the request failed.
     *
     * @return the request retry count, default is 1.
     */
    public int getRetryCount() {
        return mRetryCount;
    }

    /**
     * Get the retry delay.
     *
     * @return the retry delay, default is 0.
     */
    public int getRetryDelay() {
        return mRetryDelay;
    }

    /**
     * Get the request method
     *
     * @return the request method, null by default
     */
    public String getMethod() {
        return mMethod;
    }

    /**
     * Set additional userdata for the request
     *
     * @param userData json string of additional userdata
     */
    public void setAdditionalUserdata(@NonNull String userData) {
        // Sent as headers only when the request also carries data.
        mAdditionalUserdata = userData;
    }

    /**
     * Get additional userdata for the request
     * @return mAdditionalUserdata
     */
    public String getAdditionalUserdata() {
        return mAdditionalUserdata;
    }
}
