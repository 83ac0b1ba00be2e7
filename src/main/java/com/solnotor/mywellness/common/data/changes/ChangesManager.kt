/*
 * Routes string-keyed change notices to subscribers grouped by owner class. subscribe adds the
 * owner's keys and returns that owner's single LiveData stream. register posts a LocalChange to
 * every owner whose key set contains the key. unsubscribe drops the owner's stream only once its
 * last key is gone.
 */
package com.solnotor.mywellness.common.data.changes

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

object ChangesManager {

    private val ownerKeys = HashMap<Class<*>, MutableSet<String>>()
    private val ownerChanges = HashMap<Class<*>, MutableLiveData<LocalChange>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun subscribe(owner: Class<*>, keys: List<String>): LiveData<LocalChange> {
        ownerKeys.getOrPut(owner) { HashSet() }.addAll(keys)
        return ownerChanges.getOrPut(owner) { MutableLiveData() }
    }

    fun unsubscribe(owner: Class<*>, keys: List<String>) {
        val subscribed = ownerKeys[owner] ?: return
        // removeAll is true only if a key was actually removed, so unknown keys leave the owner
        // untouched.
        if (subscribed.removeAll(keys.toSet()) && subscribed.isEmpty()) {
            ownerKeys.remove(owner)
            ownerChanges.remove(owner)
        }
    }

    fun register(key: String) {
        val change = LocalChange(key)
        for ((owner, keys) in ownerKeys) {
            if (key in keys) {
                val changes = ownerChanges.getValue(owner)
                // Each change is set in its own main-thread message, so observers see every one in
                // order, but only after the looper runs.
                mainHandler.post { changes.value = change }
            }
        }
    }
}
