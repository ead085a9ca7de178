/*
 * Builds the device picker's list from the device store and keeps it fresh. onCreateView fills an
 * adapter from store.devices, registers the refresh runnable with the store, and restarts
 * discovery. Each time the store reports a change, the list is rebuilt. A tapped row is looked up
 * by position in the same store list and connected. A successful connection sets the current
 * device, notifies the selection listener and dismisses the dialog. onDestroyView drops the store
 * listener that onCreateView added.
 */
package com.torvizo.wkcast.device

import android.app.AlertDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.torvizo.wkcast.CastApplication
import com.torvizo.wkcast.R
import com.torvizo.wkcast.device.discover.ConnectDeviceListener
import com.torvizo.wkcast.device.discover.Device

/**
 * The device picker: lists the found devices (the phone first), searches again when shown, and
 * connects to the one picked, which then becomes the current device. "✓" marks the current one.
 */
class DeviceDialogFragment : DialogFragment() {
    interface OnDeviceSelectedListener { fun onDeviceSelected() }
    interface OnDismissListener { fun onDismiss() }

    /**
     * Read only in onCreateView, so setMessage must be called before the view is created to have
     * any effect.
     */
    private var message: String? = null
    private var onDeviceSelectedListener: OnDeviceSelectedListener? = null
    private var onDismissListener: OnDismissListener? = null
    private lateinit var adapter: ArrayAdapter<String>
    private val store = CastManager.DeviceManager.getInstance().getDeviceStore()
    /**
     * Guarded by isAdded, so a store change that arrives after the fragment has left its activity
     * doesn't rebuild the list.
     */
    private val refresh = Runnable { if (isAdded) showDevices() }

    /**
     * Each setter returns the fragment itself through apply, so calls can be chained right after
     * construction.
     */
    fun setMessage(message: String) = apply { this.message = message }
    fun setOnDeviceSelectedListener(listener: OnDeviceSelectedListener) = apply { onDeviceSelectedListener = listener }
    fun setOnDismissListener(listener: OnDismissListener) = apply { onDismissListener = listener }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_device, container, false)
        message?.let { view.findViewById<TextView>(R.id.device_message).text = it }
        adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, ArrayList<String>())
        val list = view.findViewById<ListView>(R.id.device_list)
        list.adapter = adapter
        // The position indexes store.devices directly, because showDevices builds the adapter's
        // rows from that list in the same order.
        list.setOnItemClickListener { _, _, position, _ -> connect(store.devices[position]) }
        // Paired with removeListener in onDestroyView.
        store.addListener(refresh)
        showDevices()
        // Stopping before starting makes every showing of the picker begin a fresh search.
        CastApplication.getInstance().discoveryManager.apply { stop(); start() }
        return view
    }

    private fun showDevices() {
        val current = CastManager.DeviceManager.getInstance().getCurrentDevice()
        adapter.clear()
        // Each row is the device's name. The current device, matched by equals, gets a prefix: a
        // current device named TV shows as "✓ TV".
        adapter.addAll(store.devices.map { (if (it == current) "✓ " else "") + it.name })
    }

    private fun connect(device: Device) {
        // A click after the fragment has lost its activity does nothing.
        val context = activity ?: return
        device.connect(context, object : ConnectDeviceListener {
            override fun onConnected() {
                CastManager.DeviceManager.getInstance().setCurrentDevice(device)
                onDeviceSelectedListener?.onDeviceSelected()
                // dismissAllowingStateLoss doesn't throw if the connection completes after the
                // activity's state was saved.
                dismissAllowingStateLoss()
            }

            override fun onFailed() {
                Toast.makeText(context, R.string.device_connect_failed, Toast.LENGTH_SHORT).show()
            }

            override fun onPairingRequired() {
                val pin = EditText(context)
                // The PIN is sent with this same listener, so the pairing attempt reports back
                // through these callbacks again, including another PIN prompt.
                AlertDialog.Builder(context).setTitle(R.string.device_pin_hint).setView(pin)
                    .setPositiveButton(android.R.string.ok) { _, _ -> device.connectWithPin(context, pin.text.toString(), this) }
                    .show()
            }
        })
    }

    override fun onDestroyView() {
        store.removeListener(refresh)
        super.onDestroyView()
    }

    override fun onDismiss(dialog: android.content.DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, including the one that follows a successful connection.
        onDismissListener?.onDismiss()
    }
}
