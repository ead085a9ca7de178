package com.torvizo.wkcast.http.okhttp;

import okhttp3.Headers;

/** One HTTP header: name and value. */
public class Header {
    public final String name;
    public final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** The headers of an OkHttp response, in order. */
    public static Header[] of(Headers headers) {
        Header[] all = new Header[headers.size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = new Header(headers.name(i), headers.value(i));
        }
        return all;
    }
}
