/*
 * Reads the device brand and model, looks up a process name by pid, and tells whether an activity
 * is gone.
 */
package com.torvizo.wkcast.util

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build

object SystemUtils {
    fun getSystemModel(): String {
        return Build.BRAND + "  " + Build.MODEL
    }

    fun getProcessName(cxt: Context, pid: Int): String? {
        val am = cxt.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Returns null when the system gives no process list or no entry matches pid.
        val runningApps = am.runningAppProcesses ?: return null
        for (procInfo in runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName
            }
        }
        return null
    }

    fun isDestroy(activity: Activity?): Boolean {
        // isDestroyed exists only from API 17, so older devices rely on the null and isFinishing
        // checks.
        if (null == activity || activity.isFinishing || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed) {
            return true
        }
        return false
    }
}
