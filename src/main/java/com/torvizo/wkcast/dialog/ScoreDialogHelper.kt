/*
 * A shared helper that shows the rating prompt. show first writes SHOW_SCORE_DIALOG as true, then
 * adds a ScoreDialog fragment. That dialog's positive button opens the app's page through a
 * market: URI.
 */
package com.torvizo.wkcast.dialog

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import com.torvizo.wkcast.R
import com.torvizo.wkcast.util.SharedPrefsHelper

/** Asks the user, once ever (SHOW_SCORE_DIALOG), to rate the app in the app store. */
class ScoreDialogHelper {
    companion object {
        private val instance = ScoreDialogHelper()

        @JvmStatic
        fun getInstance() = instance
    }

    fun show(activity: FragmentActivity?, fragmentManager: FragmentManager) {
        // With no activity, nothing is shown and the preference is not written.
        activity ?: return
        // Written before showing, so the flag is set even if the user dismisses or cancels the
        // dialog.
        SharedPrefsHelper.putPreference(activity, "SHOW_SCORE_DIALOG", true)
        ScoreDialog().show(fragmentManager, "score_dialog")
    }

    class ScoreDialog : DialogFragment() {
        /**
         * Built in onCreateDialog so the fragment manager can recreate it. activity!! assumes the
         * fragment is attached.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(activity!!)
                .setTitle(R.string.score_dialog_title)
                .setMessage(R.string.score_dialog_message)
                .setPositiveButton(R.string.score_dialog_ok) { _, _ ->
                    try {
                        // If no app handles market: links, the exception is swallowed and the
                        // button just closes the dialog.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity!!.packageName)))
                    } catch (e: ActivityNotFoundException) {
                    }
                }
                .setNegativeButton(R.string.score_dialog_cancel, null)
                .create()
    }
}
