/*
 * Reports the database as usable only when a context is given, the application instance exists and
 * it says the database is ready.
 */
package com.torvizo.wkcast.dbmodel

import android.content.Context
import com.torvizo.wkcast.CastApplication

object DBUtils {

    fun checkSugarDbIsRight(context : Context?): Boolean {
        if (context != null && CastApplication.getInstance() != null) {
            if (CastApplication.getInstance()!!.isDbReady()) {
                return true
            }
        }

        return false
    }

}
