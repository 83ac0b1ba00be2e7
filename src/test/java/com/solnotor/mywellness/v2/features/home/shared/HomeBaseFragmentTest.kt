/*
 * Robolectric tests that host Probe fragments in a FragmentActivity and check when
 * HomeBaseFragment loads, publishes changes and receives broadcasts. ChangesManager is a shared
 * singleton and posts to the main looper, so tests run idle before asserting on delivered keys.
 */
package com.solnotor.mywellness.v2.features.home.shared

import android.content.Intent
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.solnotor.mywellness.common.data.changes.ChangesManager
import com.solnotor.mywellness.common.data.changes.LocalChange
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Records the forceFetch flag of every load, plus each change key and broadcast action delivered,
 * for the assertions to inspect.
 */
class Probe(private val keys: List<String> = listOf(), private val actions: List<String> = listOf()) : HomeBaseFragment<String>() {
    val loads = ArrayList<Boolean>()
    val received = ArrayList<String>()

    override fun canBeRefreshed() = true
    override fun getChangeKeys() = keys
    override fun getBroadcastActions() = actions
    override fun loadData(forceFetch: Boolean) {
        super.loadData(forceFetch)
        loads.add(forceFetch)
    }
    override fun onLocalChanged(localChanges: LocalChange) { received.add(localChanges.key) }
    override fun onBroadcastReceived(intent: Intent) { received.add(intent.action!!) }
}

@RunWith(RobolectricTestRunner::class)
class HomeBaseFragmentTest {

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup()

    private fun host(fragment: Probe): Probe {
        // commitNow attaches the fragment synchronously and without a view container, so its
        // lifecycle callbacks have run on return.
        activity.get().supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
        return fragment
    }

    /**
     * Runs the messages ChangesManager posted, which would otherwise never be delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun firstLoadThenRefreshOnlyAfterData() {
        val fragment = host(Probe())
        fragment.refresh()
        // Without data, refresh adds no load, so only the first forced load is recorded.
        assertEquals(listOf(true), fragment.loads)
        fragment.updateView("data")
        fragment.refresh()
        assertEquals(listOf(true, true), fragment.loads)
    }

    @Test
    fun firstNonBlankDataRegistersOnceAndReachesListenersUntilDestroyed() {
        // The blank key must not cause any extra delivery.
        val listener = host(Probe(keys = listOf("news", "")))
        val source = host(Probe().apply { registerId = "news" })
        source.updateView("a")
        // A second update from the same source must not publish again, and a Probe without
        // registerId publishes nothing.
        source.updateView("b")
        host(Probe()).updateView("blank")
        idle()
        assertEquals(listOf("news"), listener.received)

        // Once destroyed, the listener must receive nothing more, even from a direct register.
        activity.pause().stop().destroy()
        ChangesManager.register("news")
        idle()
        assertEquals(listOf("news"), listener.received)
    }

    @Test
    fun broadcastsReachFragmentOnlyWhileStarted() {
        val listener = host(Probe(actions = listOf("sync")))
        host(Probe())
        val broadcasts = LocalBroadcastManager.getInstance(activity.get())
        broadcasts.sendBroadcastSync(Intent("sync"))
        broadcasts.sendBroadcastSync(Intent("other"))
        // "other" is ignored because it is not listed, and after stop "sync" no longer arrives.
        activity.pause().stop()
        broadcasts.sendBroadcastSync(Intent("sync"))
        assertEquals(listOf("sync"), listener.received)
    }

    @Test
    fun changesManagerDeliversOnlySubscribedKeys() {
        val received = ArrayList<String>()
        ChangesManager.subscribe(String::class.java, listOf("x", "y")).observeForever { received.add(it.key) }
        ChangesManager.register("nobody")
        // Int has no subscription, so this returns early and changes nothing.
        ChangesManager.unsubscribe(Int::class.java, listOf("x"))
        // Only "x" is dropped; "y" remains, so the stream stays registered.
        ChangesManager.unsubscribe(String::class.java, listOf("x"))
        ChangesManager.register("x")
        ChangesManager.register("y")
        idle()
        assertEquals(listOf("y"), received)
    }
}
