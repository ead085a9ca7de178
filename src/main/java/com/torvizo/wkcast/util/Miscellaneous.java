/*
 * Static helpers: an MD5 hex digest, and this app's version code and name, looked up through
 * PackageInfoHelper by the app's own package name.
 */
package com.torvizo.wkcast.util;

import android.content.Context;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Miscellaneous {
    private Miscellaneous() {
    }

    /** Lower-case hex MD5 of the string's UTF-8 bytes, 32 characters. */
    public static String string2md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number positive and %032x zero-pads, so a digest with a leading
            // zero byte still gives 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getVersionCode(Context context) {
        return PackageInfoHelper.getInstance().getVersionCode(context, context.getPackageName());
    }

    public static String getVersionName(Context context) {
        return PackageInfoHelper.getInstance().getVersionName(context, context.getPackageName());
    }
}
