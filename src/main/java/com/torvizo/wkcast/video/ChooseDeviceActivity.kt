package com.torvizo.wkcast.video

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import com.torvizo.wkcast.device.DeviceDialogFragment

/** The device dialog over the player; result 2 once a device is connected, and the page closes with the dialog. */
class ChooseDeviceActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceDialogFragment().setOnDeviceSelectedListener(object : DeviceDialogFragment.OnDeviceSelectedListener {
            override fun onDeviceSelected() = setResult(2)
        }).setOnDismissListener(object : DeviceDialogFragment.OnDismissListener {
            override fun onDismiss() = finish()
        }).show(supportFragmentManager, "device_dialog")
    }
}
