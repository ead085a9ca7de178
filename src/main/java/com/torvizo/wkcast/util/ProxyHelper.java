/*
 * Points a WebView's HTTP traffic at a proxy and takes it off again, choosing a method by SDK
 * level: 15 and below, 16 to 18, and 19 and up. The two lower paths walk private WebView fields by
 * reflection down to the shared Java bridge and hand it a ProxyProperties object, or null to
 * revert. The top path sets JVM proxy system properties, then calls the supplied receiver as if
 * the proxy-change broadcast had arrived. Every path returns true on success and false on any
 * caught failure.
 */
package com.torvizo.wkcast.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

@SuppressWarnings("unchecked")
public class ProxyHelper {


    private static final String LOG_TAG = "jdoe";
    /**
     * A comma-separated host list, passed as the exclusion list of each ProxyProperties built on
     * the two lower paths.
     */
    private static String proxyBypassHosts =
        "localhost,127.0.0.1";

    /**
     * For example, SDK 16 takes the WebViewClassic path and SDK 19 the system-property path;
     * receiver is used only on that last path.
     */
    public static boolean setProxy(WebView webView, String proxyServer, int proxyPort, BroadcastReceiver receiver) {
        if (android.os.Build.VERSION.SDK_INT <= 15) {
            return setProxyLegacy(webView, proxyServer, proxyPort);
        } else if (android.os.Build.VERSION.SDK_INT <= 18) {
            return setProxyWebViewClassic(webView, proxyServer, proxyPort);
        } else {
            return setProxyModern(webView, proxyServer, proxyPort, receiver);
        }

    }

    /**
     * Uses the same SDK split as setProxy, so a proxy is removed by the same path that set it.
     */
    public static boolean revertProxy(WebView webView, BroadcastReceiver receiver) {
        if (android.os.Build.VERSION.SDK_INT <= 15) {
            return revertProxyLegacy(webView);
        } else if (android.os.Build.VERSION.SDK_INT <= 18) {
            return revertProxyWebViewClassic(webView);
        } else {
            return clearProxy(webView, receiver);
        }
    }

    /**
     * Runs on SDK 15 and below, where WebView itself holds mWebViewCore; any missing class, field
     * or method throws inside the try and ends in false.
     */
    private static boolean setProxyLegacy(final WebView webView, String proxyServer, int proxyPort) {
        try {
            Log.d(LOG_TAG, "Setting proxy with 4.0 API.");

            Class jwcjb = Class.forName("android.webkit.JWebCoreJavaBridge");
            Class wv = Class.forName("android.webkit.WebView");
            Class wvc = Class.forName("android.webkit.WebViewCore");
            Class bf = Class.forName("android.webkit.BrowserFrame");
            Class pp = Class.forName("android.net.ProxyProperties");

            Method updateProxyInstance = jwcjb.getDeclaredMethod("updateProxy", pp);
            // getDeclaredField finds fields only on the named class itself, not on its
            // superclasses.
            Field mWebViewCoreField = wv.getDeclaredField("mWebViewCore");
            Field mBrowserFrameField = wvc.getDeclaredField("mBrowserFrame");
            Field sJavaBridgeField = bf.getDeclaredField("sJavaBridge");


            // Follows WebView.mWebViewCore to WebViewCore.mBrowserFrame to
            // BrowserFrame.sJavaBridge, each step reading from the object the previous step
            // returned.
            Object mWebViewCoreFieldInstance = getFieldValue(mWebViewCoreField, webView);
            Object mBrowserFrameFieldInstance = getFieldValue(mBrowserFrameField, mWebViewCoreFieldInstance);
            Object sJavaBridgeFieldInstance = getFieldValue(sJavaBridgeField, mBrowserFrameFieldInstance);

            Constructor  ppObject_ctor =  pp.getConstructor(String.class, int.class, String.class);
            // Builds ProxyProperties from the host, the port and the bypass list, then hands it to
            // updateProxy on the bridge.
            Object newProxyPropertiesInstance = ppObject_ctor.newInstance(proxyServer, proxyPort, proxyBypassHosts);
            updateProxyInstance.invoke(sJavaBridgeFieldInstance, newProxyPropertiesInstance);

            Log.d(LOG_TAG, "Setting proxy with 4.0 API successful!");
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "failed to set HTTP proxy: " + e);
        }
        return false;
    }

    private static boolean revertProxyLegacy(final WebView webView) {
        try {
            Log.d(LOG_TAG, "Setting proxy with 4.0 API.");

            Class jwcjb = Class.forName("android.webkit.JWebCoreJavaBridge");
            Class wv = Class.forName("android.webkit.WebView");
            Class wvc = Class.forName("android.webkit.WebViewCore");
            Class bf = Class.forName("android.webkit.BrowserFrame");
            Class pp = Class.forName("android.net.ProxyProperties");

            Method updateProxyInstance = jwcjb.getDeclaredMethod("updateProxy", pp);
            Field mWebViewCoreField = wv.getDeclaredField("mWebViewCore");
            Field mBrowserFrameField = wvc.getDeclaredField("mBrowserFrame");
            Field sJavaBridgeField = bf.getDeclaredField("sJavaBridge");

            Object mWebViewCoreFieldInstance = getFieldValue(mWebViewCoreField, webView);
            Object mBrowserFrameFieldInstance = getFieldValue(mBrowserFrameField, mWebViewCoreFieldInstance);
            Object sJavaBridgeFieldInstance = getFieldValue(sJavaBridgeField, mBrowserFrameFieldInstance);

            Constructor  ppObject_ctor =  pp.getConstructor(String.class, int.class, String.class);
            //newProxyPropertiesInstance
            Object npInstance = null;
            // A null ProxyProperties is passed to updateProxy to drop the proxy.
            updateProxyInstance.invoke(sJavaBridgeFieldInstance, npInstance);

            Log.d(LOG_TAG, "Setting proxy with 4.0 API successful!");
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "failed to set HTTP proxy: " + e);
        }
        return false;
    }

    /**
     * Runs on SDK 16 to 18, where the private fields sit on WebViewClassic, so the WebView is
     * first converted with the static fromWebView.
     */
    private static boolean setProxyWebViewClassic(final WebView webView, String hostNameOfTheProxyServer, int portOfTheProxyServer) {
        Log.d(LOG_TAG, "Setting proxy with 4.1 - 4.3 API.");
        try {
            Class w = Class.forName("android.webkit.WebViewClassic");
            Class classWebView = Class.forName("android.webkit.WebView");
            Method webViewGetter = w.getDeclaredMethod("fromWebView", classWebView);
            // The receiver argument is null because fromWebView is static.
            Object webViewInstance = webViewGetter.invoke(null, webView);

            Class w_w =  Class.forName("android.webkit.WebViewClassic");
            Class wvc = Class.forName("android.webkit.WebViewCore");
            Class bf = Class.forName("android.webkit.BrowserFrame");


            Field mWebViewCoreField = w_w.getDeclaredField("mWebViewCore");
            Field mBrowserFrameField = wvc.getDeclaredField("mBrowserFrame");
            final Field sJavaBridgeField = bf.getDeclaredField("sJavaBridge");

            Object mWebViewCoreFieldInstance = getFieldValue(mWebViewCoreField, webViewInstance);
            Object mBrowserFrameFieldInstance = getFieldValue(mBrowserFrameField, mWebViewCoreFieldInstance);
            Object sJavaBridgeFieldInstance = getFieldValue(sJavaBridgeField, mBrowserFrameFieldInstance);

            Class jwcjb = Class.forName("android.webkit.JWebCoreJavaBridge");
            final Class pp = Class.forName("android.net.ProxyProperties");

            final Constructor  ppConstructor =  pp.getConstructor(String.class, int.class, String.class);


            final Method updateProxyInstance = jwcjb.getDeclaredMethod("updateProxy", pp);
            updateProxyInstance.invoke(sJavaBridgeFieldInstance, ppConstructor.newInstance(hostNameOfTheProxyServer, portOfTheProxyServer,
                proxyBypassHosts));
        } catch (Exception e) {
            // Unlike the SDK 15 path, this failure log carries only the exception message.
            Log.e(LOG_TAG, "Setting proxy with >= 4.1 API failed with error: " + e.getMessage());
            return false;
        }
        Log.d(LOG_TAG, "Setting proxy with 4.1 - 4.3 API successful!");
        return true;

    }

    private static boolean revertProxyWebViewClassic(final WebView webView) {
        Log.d(LOG_TAG, "revert proxy with 4.1 - 4.3 API.");

        try {
            Class w = Class.forName("android.webkit.WebViewClassic");
            Class classWebView = Class.forName("android.webkit.WebView");
            Method webViewGetter = w.getDeclaredMethod("fromWebView", classWebView);
            Object webViewInstance = webViewGetter.invoke(null, webView);

            Class w_w =  Class.forName("android.webkit.WebViewClassic");
            Class wvc = Class.forName("android.webkit.WebViewCore");
            Class bf = Class.forName("android.webkit.BrowserFrame");


            Field mWebViewCoreField = w_w.getDeclaredField("mWebViewCore");
            Field mBrowserFrameField = wvc.getDeclaredField("mBrowserFrame");
            final Field sJavaBridgeField = bf.getDeclaredField("sJavaBridge");

            Object mWebViewCoreFieldInstance = getFieldValue(mWebViewCoreField, webViewInstance);
            Object mBrowserFrameFieldInstance = getFieldValue(mBrowserFrameField, mWebViewCoreFieldInstance);
            Object sJavaBridgeFieldInstance = getFieldValue(sJavaBridgeField, mBrowserFrameFieldInstance);

            Class jwcjb = Class.forName("android.webkit.JWebCoreJavaBridge");
            final Class pp = Class.forName("android.net.ProxyProperties");

            final Constructor  ppConstructor =  pp.getConstructor(String.class, int.class, String.class);

            final Method updateProxyInstance = jwcjb.getDeclaredMethod("updateProxy", pp);
            // The cast to Object makes null a single argument rather than a null argument array.
            updateProxyInstance.invoke(sJavaBridgeFieldInstance, (Object) null);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Setting proxy with >= 4.1 API failed with error: " + e.getMessage());
            return false;
        }
        Log.d(LOG_TAG, "revert proxy with 4.1 - 4.3 API successful!");
        return true;
    }

    @SuppressLint("NewApi")
	private static boolean setProxyModern(WebView webView, String host, int port, BroadcastReceiver receiver) {
        Log.d(LOG_TAG, "Setting proxy with >= 4.4 API.");

        // The application context is passed on to the receiver instead of the view's own context.
        Context appContext = webView.getContext().getApplicationContext();
        System.setProperty("http.proxyHost", host);
        // The port is stored as its decimal text, so 8080 becomes "8080".
        System.setProperty("http.proxyPort", port + "");
        // This list is pipe-separated, unlike the comma-separated proxyBypassHosts used below SDK
        // 19.
        System.setProperty("http.nonProxyHosts", "localhost|127.0.0.1");
        System.setProperty("https.nonProxyHosts", "*");
        // The properties stay set even when this returns false because no matching receiver was
        // given.
        return notifyProxyChange(appContext, receiver);
    }

    private static boolean notifyProxyChange(Context context, BroadcastReceiver receiver) {
        // Only a receiver whose class name contains ProxyChangeListener is called, and its
        // onReceive runs directly on the calling thread with a PROXY_CHANGE_ACTION intent. A null
        // receiver, any other receiver, or an exception from onReceive gives false.
        if (receiver != null && receiver.getClass().getName().contains("ProxyChangeListener")) {
            Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);
            try {
                receiver.onReceive(context, intent);
            } catch (Exception ex) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the field for the read, then puts its accessible flag back as it was; for a static
     * field such as sJavaBridge, the object argument is ignored.
     */
    private static Object getFieldValue(Field field, Object objectInstance) throws IllegalArgumentException, IllegalAccessException {
        boolean oldAccessibleValue = field.isAccessible();
        field.setAccessible(true);
        Object result = field.get(objectInstance);
        field.setAccessible(oldAccessibleValue);
        return result;
    }

    @SuppressLint("NewApi")
    private static boolean clearProxy(WebView webView, BroadcastReceiver receiver) {
        Context appContext = webView.getContext().getApplicationContext();
        // Removes the same four properties that setProxyModern sets, then sends the same change
        // notice.
        Properties props = System.getProperties();
        props.remove("http.proxyHost");
        props.remove("http.proxyPort");
        props.remove("http.nonProxyHosts");
        props.remove("https.nonProxyHosts");
        return notifyProxyChange(appContext, receiver);
    }

}
