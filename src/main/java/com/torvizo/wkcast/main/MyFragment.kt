/*
 * Inflates the My page, with the fragment itself listening to both entries. A click is turned into
 * a page path and opened through RouterUtils.PageRouter.
 */
package com.torvizo.wkcast.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torvizo.wkcast.R
import com.torvizo.wkcast.RouterUtils

/** The My tab's page: the entries to the local photos and the local music pages. */
class MyFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_my, container, false)
        view.findViewById<View>(R.id.my_local_image).setOnClickListener(this)
        view.findViewById<View>(R.id.my_local_music).setOnClickListener(this)
        return view
    }

    override fun onClick(v: View) {
        // Any view other than the image entry maps to the music page.
        val path = if (v.id == R.id.my_local_image) "/page/localimage" else "/page/localmusic"
        RouterUtils.PageRouter.openPage(path, activity)
    }
}
