package com.torvizo.wkcast.config.http;

import com.torvizo.wkcast.http.okhttp.Header;
import com.torvizo.wkcast.http.okhttp.JsonHttpResponseHandler;

/** The text variant: the 2xx body comes as a String, unparsed (main thread). */
public abstract class TextHttpResponseHandler extends JsonHttpResponseHandler {
    @Override
    public abstract void onSuccess(int statusCode, Header[] headers, String responseString);
}
