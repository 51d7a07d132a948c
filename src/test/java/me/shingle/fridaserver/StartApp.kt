/*
 * Drives Phone the way the tests do, then prints every TextView's text in the order View.tree
 * walks the screen.
 */
package me.shingle.fridaserver

import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The README's start command: MainActivity under Robolectric on this machine, with GitHub's
// stand-in holding two versions and the older one installed; prints what the main screen shows.
// Not a test: Surefire runs it only when named (-Dtest=StartApp).
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val phone = Phone(listOf("16.0.0", "16.1.0"))
        try {
            phone.install("16.0.0")
            val activity = phone.start()
            idleUntil { activity.findViewById<TextView>(R.id.tvServerVersion)!!.text.isNotEmpty() }
            activity.window.decorView.tree().filterIsInstance<TextView>().forEach { println(it.text) }
        } finally {
            // Runs in finally, so files, servers and hooks are undone even when the wait times
            // out; its crash and main-thread su checks can still fail the run.
            phone.clean()
        }
    }
}
