/*
 * Computes an MD5 digest of the app's own signing certificate and compares it with a fixed hex
 * string. On a mismatch it shows a confirm dialog, and either button closes the activity;
 * confirming first tries to open the app's store page. The digest is built in three steps:
 * checkSignature calls getSignatureDigest, which fetches the signatures through
 * getPackageSignatures and hashes the first one with computeDigest.
 */
package com.torvizo.wkcast.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.torvizo.wkcast.R;
import com.torvizo.wkcast.dialog.ConfirmDialog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureChecker {
    private static final String MD5_ALGORITHM = "MD5";
    /**
     * 32 lowercase hex characters, the format computeDigest produces for the 16-byte MD5 result.
     */
    private static final String EXPECTED_SIGNATURE_MD5 = "3655c652adcf27d2ff6456227a1f43ba";

    public static void checkSignature(final FragmentActivity activity){
        String signString = getSignatureDigest(activity, activity.getPackageName(), MD5_ALGORITHM);
        Log.i("asmith", "signString :" + signString);
        // Calling equals on the constant means a null digest, from an empty signature array, also
        // counts as a mismatch and shows the dialog.
        if(!EXPECTED_SIGNATURE_MD5.equals(signString)){
            ConfirmDialog.newInstance(
                    activity.getString(R.string.check_sign_title)
                    , activity.getString(R.string.check_sign_msg)
                    , activity.getString(R.string.check_sign_yes)
                    , activity.getString(R.string.check_sign_no))
                    .setListener(new ConfirmDialog.RationaleListener() {
                        @Override
                        public void onConfirm() {
                            // The store is opened before finish so the intent is sent while the
                            // activity still exists.
                            openMarket(activity);
                            activity.finish();
                        }

                        @Override
                        public void onCancel() {
                            activity.finish();
                        }
                    }).show(activity.getSupportFragmentManager(), "check_sign");
        }
    }

    private static void openMarket(Context context){
        Uri uri = Uri.parse("market://details?id=com.torvizo.wkcast");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK allows starting the activity from any Context. If no app handles the store
        // scheme, the exception is caught and the activity still finishes.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (Exception e) {
        }
    }


    private static String getSignatureDigest(Context context, String packageName, String algorithm) {
        Signature[] signatures = getPackageSignatures(context, packageName);
        assert signatures != null;

        // Returns on the first iteration when the algorithm is MD5, so only the first signature is
        // hashed. Any other algorithm, or an empty array, gives null.
        for (Signature signature : signatures) {
            if (MD5_ALGORITHM.equals(algorithm)) {
                return computeDigest(signature, MD5_ALGORITHM);
            }
        }
        return null;
    }

    @SuppressLint("PackageManagerGetSignatures")
    private static Signature[] getPackageSignatures(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String computeDigest(Signature sig, String algorithm) {
        byte[] sigBytes = sig.toByteArray();
        // Returned when the digest cannot be created; it can never equal the expected hex string.
        String result = "error!";
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            if (md != null) {
                byte[] digestBytes = md.digest(sigBytes);
                StringBuilder sb = new StringBuilder();
                // Two lowercase hex digits per byte
                for (byte item : digestBytes) {
                    // Setting bit 8 forces exactly three hex digits, and substring(1, 3) keeps the
                    // low two with any leading zero. Examples: byte 0x0A gives 0x10A, then "10a",
                    // then "0a"; byte -1 gives 0x1FF, then "1ff", then "ff".
                    sb.append(Integer.toHexString((item & 0x000000FF) | 0x00000100).substring(1, 3));
                }
                result = sb.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }
}
