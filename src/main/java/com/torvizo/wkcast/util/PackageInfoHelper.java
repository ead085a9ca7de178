/*
 * Wraps Android PackageManager lookups behind one shared instance and caches one PackageInfo per
 * package name in a concurrent map. getCachedPackageInfo fills that cache with GET_META_DATA
 * queries. getSignatures adds signatures to the cached object through a separate GET_SIGNATURES
 * query. getInstalledPackages refreshes every installed entry at once, and removeFromCache evicts
 * one entry. A cached entry is replaced only by those last three methods, so version and name
 * reads can trail a package update. Nearly every method holds the PackageInfoHelper.class lock, so
 * one slow query blocks the others.
 */
package com.torvizo.wkcast.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PackageInfoHelper {
    /**
     * Volatile is required for the double-checked locking in getInstance: it makes a thread that
     * sees a non-null value also see a fully constructed object.
     */
    public static volatile PackageInfoHelper instance = null;
    /**
     * Keyed by package name. Because the map is concurrent, the fast path of getCachedPackageInfo
     * can read it without taking the class lock.
     */
    private Map<String, PackageInfo> packageInfoCache = new ConcurrentHashMap<String, PackageInfo>();

    private PackageInfoHelper() {
    }

    public static PackageInfoHelper getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two racing threads from each creating an instance.
        if (instance == null) {
            synchronized (PackageInfoHelper.class) {
                if (instance == null) {
                    instance = new PackageInfoHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null for an empty name, a null context, or a package the PackageManager cannot find.
     * A failed lookup caches nothing, so a later install is picked up by the next call.
     */
    public PackageInfo getCachedPackageInfo(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName) || context == null) return null;
        if (packageInfoCache.containsKey(packageName)) {
            Log.i("zyang", "Get PackageInfo from the cache-1");
            return packageInfoCache.get(packageName);
        }
        // The check is repeated under the lock so that two threads missing the cache together
        // cause only one PackageManager query. The lock is reentrant, so getSignatures can call
        // this while already holding it.
        synchronized (PackageInfoHelper.class) {
            if (packageInfoCache.containsKey(packageName)) {
                Log.i("zyang", "Get PackageInfo from the cache-2");
                return packageInfoCache.get(packageName);
            }
            PackageManager pm = context.getPackageManager();
            try {
                // GET_META_DATA leaves the signatures field unset; getSignatures fills it in on
                // the cached object.
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                if (info != null) {
                    packageInfoCache.put(packageName, info);
                    Log.i("zyang", "The PackageInfo stored in the cache");
                }
            } catch (Throwable e) {
            }
            return packageInfoCache.get(packageName);
        }
    }

    public PackageManager getPackageManager(Context context) {
        if (context == null) {
            return null;
        } else {
            synchronized (PackageInfoHelper.class) {
                return context.getPackageManager();
            }
        }
    }

    public String getPackageNameForUid(Context context, int uid) {
        if (context == null) {
            return null;
        } else {
            synchronized (PackageInfoHelper.class) {
                return context.getPackageManager().getNameForUid(uid);
            }
        }
    }

    /**
     * The lookup runs in two phases: an unlocked cache check, then a locked check and query. After
     * the first successful query the signatures live on the cached PackageInfo, so later calls
     * return from the fast path.
     */
    public Signature[] getSignatures(Context context, String appId) {
        if (TextUtils.isEmpty(appId)) {
            return null;
        }
        PackageInfo pi = getCachedPackageInfo(context, appId);
        if (pi != null && pi.signatures != null && pi.signatures.length > 0) {
            return pi.signatures;
        }
        synchronized (PackageInfoHelper.class) {
            pi = getCachedPackageInfo(context, appId);
            if (pi != null && pi.signatures != null && pi.signatures.length > 0) {
                return pi.signatures;
            }
            PackageManager pm = context.getPackageManager();
            try {
                // Only the signatures are taken from this second query. They are grafted onto the
                // meta-data entry already in the cache, so one cached object carries both.
                PackageInfo info = pm.getPackageInfo(appId, PackageManager.GET_SIGNATURES);
                pi.signatures = info.signatures;
                packageInfoCache.put(appId, pi);
            } catch (Throwable e) {
            }
            // The result is re-read from the cache. If the package is unknown or the query threw,
            // this gives null.
            pi = getCachedPackageInfo(context, appId);
            return pi != null ? pi.signatures : null;
        }
    }

    /**
     * Queries all installed packages and puts each into the cache, replacing older entries. It
     * then returns a new list of every cached value. That list also holds any entry cached earlier
     * whose name is missing from the fresh query, until removeFromCache drops it.
     */
    public List<PackageInfo> getInstalledPackages(Context context) {
        if (context == null) {
            return null;
        }
        synchronized (PackageInfoHelper.class) {
            List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
            for (PackageInfo pkg : packageInfos) {
                PackageInfo tmpPi = packageInfoCache.get(pkg.packageName);
                if (tmpPi != null) {
                    // The fresh query carries only meta-data, so signatures already fetched by
                    // getSignatures are carried over instead of being lost.
                    pkg.signatures = tmpPi.signatures;
                }
                packageInfoCache.put(pkg.packageName, pkg);
            }
            return new ArrayList<PackageInfo>(packageInfoCache.values());
        }
    }

    /**
     * Parses an APK file on disk rather than an installed package. The result is not cached, and
     * any failure gives null.
     */
    public PackageInfo getArchivePackageInfo(Context context, String absolutePath) {
        synchronized (PackageInfoHelper.class) {
            try {
                return context.getPackageManager().getPackageArchiveInfo(absolutePath, PackageManager.GET_META_DATA);
            } catch (Throwable e) {
            }
            return null;
        }
    }

    public String getAppLabel(Context context, ApplicationInfo ai) {
        synchronized (PackageInfoHelper.class) {
            CharSequence label = context.getPackageManager().getApplicationLabel(ai);
            return (label != null) ? label.toString() : null;
        }
    }

    public Drawable getArchiveIcon(Context context, String absoluteApkFilePath) {
        synchronized (PackageInfoHelper.class) {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageArchiveInfo(absoluteApkFilePath,
                    PackageManager.GET_META_DATA);
            if (pi != null) {
                ApplicationInfo appInfo = pi.applicationInfo;
                // A PackageInfo parsed from an archive has no source paths set. Pointing both at
                // the file lets loadIcon read resources from that APK.
                appInfo.sourceDir = absoluteApkFilePath;
                appInfo.publicSourceDir = absoluteApkFilePath;
                try {
                    // An out-of-memory error while decoding the icon is swallowed and the method
                    // returns null.
                    return appInfo.loadIcon(pm);
                } catch (OutOfMemoryError e) {
                }
            }
        }
        return null;
    }

    public ApplicationInfo getCurrentAppInfo(Context context) {
        String packageName = context.getPackageName();
        return getApplicationInfo(context, packageName);
    }

    /**
     * Bypasses the cache and asks the PackageManager each time. An unknown package gives null.
     */
    public ApplicationInfo getApplicationInfo(Context context, String packageName) {
        synchronized (PackageInfoHelper.class) {
            PackageManager pm = context.getPackageManager();
            try {
                return pm.getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
            }
            return null;
        }
    }

    /**
     * Evicts one entry so the next cached lookup re-queries the PackageManager, for example after
     * the package is updated or removed.
     */
    public void removeFromCache(String appId) {
        synchronized (PackageInfoHelper.class) {
            packageInfoCache.remove(appId);
        }
    }

    public String getAppName(Context context, String appId) {
        if (TextUtils.isEmpty(appId)) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = getCachedPackageInfo(context, appId);
        if (packageInfo != null) {
            // The label comes from the cached entry, so it reflects the package as it was when
            // first cached.
            return packageInfo.applicationInfo.loadLabel(pm).toString();
        }
        return null;
    }

    public interface PackageCallback {
        public void onComplete();

        public void onError(int errorCode);
    }

    /**
     * Queries the PackageManager directly and does not touch the cache, so the answer reflects the
     * current install state. Any failure counts as not installed.
     */
    public boolean isPackageInstalled(Context context, String appId) {
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(appId, PackageManager.GET_META_DATA);
            return pi != null;
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Returns 0 for an empty id or an unknown package. The value is read from the cache, so after
     * an update it stays old until removeFromCache or getInstalledPackages replaces the entry.
     */
    public int getVersionCode(Context context, String appId) {
        if (TextUtils.isEmpty(appId)) {
            return 0;
        }
        PackageInfo pi = getCachedPackageInfo(context, appId);
        if (pi != null) {
            return pi.versionCode;
        }
        return 0;
    }

    /**
     * Note the argument order: the permission comes first, then the package. The result is
     * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public int checkPermissionGranted(Context context, String appId, String permission) {
        synchronized (PackageInfoHelper.class) {
            return context.getPackageManager().checkPermission(permission, appId);
        }
    }

    public List<ResolveInfo> queryActivities(Context context, Intent intent, int flags) {
        synchronized (PackageInfoHelper.class) {
            PackageManager manager = context.getPackageManager();
            return manager.queryIntentActivities(intent, flags);
        }
    }

    /**
     * Returns null when the package is not installed.
     */
    public Drawable getAppIcon(Context context, String appId) {
        synchronized (PackageInfoHelper.class) {
            try {
                return context.getPackageManager().getApplicationIcon(appId);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return null;
    }

    /**
     * Returns an empty string for an empty id or an unknown package. The value comes from the
     * cache, like getVersionCode.
     */
    public String getVersionName(Context context, String appId) {
        if (TextUtils.isEmpty(appId)) {
            return "";
        }
        PackageInfo pi = getCachedPackageInfo(context, appId);
        if (pi != null) {
            return pi.versionName;
        }
        return "";
    }

    public Intent getLaunchIntent(Context context, String appId) {
        // This locks the instance rather than PackageInfoHelper.class, so it does not exclude the
        // methods that hold the class lock.
        synchronized (this) {
            PackageManager pm = context.getPackageManager();
            return pm.getLaunchIntentForPackage(appId);
        }
    }

    /**
     * Returns the package name declared inside an APK file, or null when the file cannot be
     * parsed.
     */
    public String getPackageNameFromArchive(Context context, String fileUrl) {
        try {
            PackageInfo packageInfo = getArchivePackageInfo(context, fileUrl);
            if (packageInfo != null)
                return packageInfo.packageName;
        } catch (Throwable t) {
        }
        return null;
    }
}
