/*
 * Checks and requests the runtime permissions this app needs for phone state and storage, and
 * offers a dialog that sends the user to the app's settings page. isPromptDue throttles such
 * prompts by reading a timestamp through SharedPrefsHelper, and shows one at most every two
 * calendar days. The request codes come back in the Activity's permission result callback, where
 * callers tell the requests apart by them.
 */
package com.torvizo.wkcast.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import com.torvizo.wkcast.R;
import com.torvizo.wkcast.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class PermissionUtils {

    /**
     * These values are echoed to onRequestPermissionsResult; a change here must be matched
     * wherever results are handled.
     */
    public static final int REQUEST_CODE_BASIC = 771;
    public static final int REQUEST_CODE_WRITE_STORAGE = 772;
    public static final int REQUEST_CODE_STORAGE_BATCH = 773;

    /**
     * Built once at class load. Write-storage is included only below Android Q, the same cutoff
     * getMissingStoragePermissions uses.
     */
    public static final List<String> REQUIRED_PERMISSIONS = new ArrayList<>();
    static {
        REQUIRED_PERMISSIONS.add(Manifest.permission.READ_PHONE_STATE);
        REQUIRED_PERMISSIONS.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            REQUIRED_PERMISSIONS.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Returns the entries of REQUIRED_PERMISSIONS not yet granted, in list order. The list is
     * empty when all are granted.
     */
    public static List<String> getMissingPermissions(Context context) {
        List<String> requestList = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
            if (permissionCheck != PERMISSION_GRANTED) {
                requestList.add(permission);
            }
        }
        return requestList;
    }

    public static void showPermissionRationale(final String permission, final int requestCode, final Activity activity, FragmentManager fm) {
        // The dialog shows for any requestCode other than PERMISSION_GRANTED (0), so each of the
        // request codes above passes this check.
        if (requestCode != PERMISSION_GRANTED) {
            // The raw permission string is put into the rationale text as given.
            String rationale = activity.getString(R.string.permission_require_describe, permission);
            ConfirmDialog fragment = ConfirmDialog.newInstance(activity.getString(R.string.permission_require), rationale, activity.getString(R.string.set_by_hand), activity.getString(R.string.cancle));
            fragment.setListener(new ConfirmDialog.RationaleListener() {
                @Override
                public void onConfirm() {
                    AppInfo.openAppSettings(activity);
                }

                @Override
                public void onCancel() {
                }
            });
            fragment.show(fm, "voice_permission_request");
        }
    }

    /**
     * 存储权限
     */
    public static boolean requestWriteStoragePermission(Activity activity) {
        // A null activity returns true without requesting anything. A false return means the
        // system dialog was launched, and its answer arrives later with
        // REQUEST_CODE_WRITE_STORAGE.
        if (null != activity && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
            //没有存储权限
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_STORAGE);
            return false;
        }
        return true;
    }

    /**
     * A stored time of 0, meaning none was saved, counts as due. The method only reads; saving the
     * show time under the same key as a Long is left to the caller. If an Integer is stored there,
     * getPreference falls back to the 0L default and every call reports due.
     */
    public static boolean isPromptDue(Context context, String prefsTipTime) {
        if (context == null) {
            return false;
        }
        long lastShowPermissionTime = (long) SharedPrefsHelper.getPreference(context, prefsTipTime, 0L);
        if (lastShowPermissionTime == 0) {
            return true;
        }
        if (isAtLeastTwoDaysApart(lastShowPermissionTime)) {
            return true;
        }
        return false;
    }

    /**
     * The check compares calendar days, not elapsed hours. From 23:00 on day 100 to 01:00 on day
     * 102 is 26 hours, yet daysBetween is 2, so the result is true. Any change of year returns
     * true, even from the last day of one year to the first day of the next. A time later in the
     * same year gives a negative daysBetween and returns false.
     */
    private static boolean isAtLeastTwoDaysApart(long lastShowPermissionTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastShowPermissionTime);
        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setTimeInMillis(System.currentTimeMillis());

        int yearBetween = calendarNow.get(Calendar.YEAR) - calendar.get(Calendar.YEAR);
        int dayCountNow = calendarNow.get(Calendar.DAY_OF_YEAR);
        int dayCountOld = calendar.get(Calendar.DAY_OF_YEAR);
        int daysBetween = dayCountNow - dayCountOld;
        if (yearBetween >= 1 || (yearBetween == 0 && daysBetween >= 2)) {
            return true;
        }
        return false;
    }

    /**
     * 判断权限是否未授予
     *
     * @return true 表示未授予该权限（context 为空时也返回 true）；false 表示已授予。
     */
    public static boolean isPermissionDenied(Context activity, String permission) {
        if (activity == null) {
            return true;
        }
        return ContextCompat.checkSelfPermission(activity, permission) != PERMISSION_GRANTED;
    }

    /**
     * Read access is checked on every version, but write access only below Android Q.
     */
    public static List<String> getMissingStoragePermissions(FragmentActivity fragmentActivity) {
        List<String> result = new ArrayList<>();
        //先单独验证一次读取SD卡的权限
        if (isPermissionDenied(fragmentActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            result.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && isPermissionDenied(fragmentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            result.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return result;
    }

    /**
     * 批量请求存储权限
     */
    public static boolean requestStoragePermissions(FragmentActivity fragmentActivity) {
        // Returns true when a request was launched and false when nothing is missing. This is the
        // opposite sense to requestWriteStoragePermission, which returns true when the permission
        // is already held.
        List<String> result = getMissingStoragePermissions(fragmentActivity);
        if (result.size() > 0) {
            ActivityCompat.requestPermissions(fragmentActivity, result.toArray(new String[result.size()]), REQUEST_CODE_STORAGE_BATCH);
            return true;
        }
        return false;
    }
}
