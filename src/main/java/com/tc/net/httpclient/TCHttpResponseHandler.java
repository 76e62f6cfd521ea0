package com.tc.net.httpclient;

/**
 * Answer of a TCHttpClient request, delivered on the thread that made the client (the main thread
 * for TCImageView). Only successful (HTTP 200) answers are delivered.
 */
public abstract class TCHttpResponseHandler<T> {

    public abstract void onSuccess(T content);
}
