/*
 * Gives home screens a shared load-and-refresh cycle: subclasses load data through loadData and
 * deliver it through updateView, and a loadingData flag between the two stops overlapping loads.
 * After the first updateView, a non-blank registerId is registered with ChangesManager. Change
 * keys are subscribed in onCreate and unsubscribed in onDestroy. Local broadcast actions are
 * listened to only between onStart and onStop.
 */
package com.solnotor.mywellness.v2.features.home.shared

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.solnotor.mywellness.common.data.changes.ChangesManager
import com.solnotor.mywellness.common.data.changes.LocalChange

abstract class HomeBaseFragment<T> : Fragment() {

    /**
     * Set by loadData and cleared by updateView; while it is true, refresh and onActivityCreated
     * start no new load.
     */
    private var loadingData = false
    private var refreshWhenCreated = true
    var addPaddingTop = true
    private var firstLoad = true
    var registerId = ""

    abstract fun canBeRefreshed(): Boolean

    /**
     * Overrides should call super so loadingData is set; otherwise refresh cannot tell that a load
     * is running.
     */
    open fun loadData(forceFetch: Boolean = false) {
        Log.d("HomeBaseFragment", javaClass.simpleName + " loadData forceFetch: " + forceFetch)
        loadingData = true
    }

    /**
     * Overrides should call super to clear loadingData; without it, every later refresh is
     * ignored.
     */
    open fun updateView(data: T) {
        Log.d("HomeBaseFragment", javaClass.simpleName + " updateView data: " + data)
        loadingData = false

        if (firstLoad) {
            firstLoad = false

            if (registerId.isNotBlank()) {
                ChangesManager.register(registerId)
            }
        }
    }

    /**
     * If the load started in onActivityCreated has not reached updateView, this does nothing;
     * afterwards it calls loadData(true).
     */
    fun refresh() {
        Log.d("HomeBaseFragment", javaClass.simpleName + " refresh, isDownloading: " + loadingData)

        if (!loadingData) {
            loadData(true)
        }
    }

    open fun getBroadcastActions(): List<String> = ArrayList()
    /**
     * Ignores null intents and hands the rest to onBroadcastReceived.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                onBroadcastReceived(it)
            }
        }
    }

    open fun onBroadcastReceived(intent: Intent) {
    }

    open fun onLocalChanged(localChanges: LocalChange) {
    }

    open fun getChangeKeys(): List<String> = ArrayList()
    private val changesListener = Observer<LocalChange> {
        onLocalChanged(it)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("HomeBaseFragment", javaClass.simpleName + " onActivityCreated, canBeRefreshed: " + canBeRefreshed())
        if (!loadingData) {
            // refreshWhenCreated starts as true, so the first load asks for a forced fetch.
            loadData(refreshWhenCreated)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // changes
        val changeKeys = getChangeKeys()
        if (changeKeys.isNotEmpty()) {
            // Keyed by the concrete class; onDestroy unsubscribes with the same class and
            // getChangeKeys, so that list should not change in between.
            ChangesManager.subscribe(javaClass, changeKeys).observe(this, changesListener)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ChangesManager.unsubscribe(javaClass, getChangeKeys())
    }

    override fun onStart() {
        super.onStart()

        // broadcasts
        val actions = getBroadcastActions()

        if (actions.isNotEmpty()) {
            val intentFilter = IntentFilter()

            for (action in actions) {
                intentFilter.addAction(action)
            }

            // Registration lasts only until onStop unregisters it, so broadcasts sent while the
            // fragment is stopped are not received.
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(broadcastReceiver, intentFilter)
        }
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver)
    }
}
