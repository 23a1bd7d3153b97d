package com.dalnorix.data.acquisition.http.callback;

/**
 * The answer to one request, called on the HttpClient's thread.
 */
public abstract class ResponseCallback {
    public abstract void onSuccess(String response);

    public abstract void onFailure(Exception e);
}
