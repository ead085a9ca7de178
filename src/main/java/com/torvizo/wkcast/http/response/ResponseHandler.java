package com.torvizo.wkcast.http.response;

import com.torvizo.wkcast.http.okhttp.Header;

/** The raw answer of HttpClient.sendRequest, on the main thread. */
public interface ResponseHandler {
    void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
