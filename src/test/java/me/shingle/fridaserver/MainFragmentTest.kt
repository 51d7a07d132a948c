/*
 * Tests the main screen under Robolectric. Each test builds a Phone with the versions
 * GithubStandIn serves, starts MainActivity and waits for the tag list to load. It then clicks
 * buttons and picks versions from the dialog, and checks texts, toasts, files in the server folder
 * and running processes. After each test Phone.clean kills servers, removes files, and fails the
 * test if the app crashed or ran su on the main thread.
 */
package me.shingle.fridaserver

import android.app.Activity
import android.view.View
import android.widget.TextView

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainFragmentTest {

    /**
     * By default two versions are listed but only 16.1.0 has a release file, so picking 16.0.0
     * gets a 404.
     */
    private var phone = Phone(listOf("16.0.0", "16.1.0"), builds = listOf("16.1.0"))

    /**
     * Cleans whichever phone the test assigned last, so a test that replaces phone before starting
     * it is still cleaned up.
     */
    @After
    fun clean() = phone.clean()

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()

    private fun loaded(activity: Activity): Activity {
        // tvServerVersion fills only once the tag list has loaded, so tests act only after that.
        idleUntil { activity.text(R.id.tvServerVersion).isNotEmpty() }
        return activity
    }

    private fun pick(version: String) {
        // Throws NoSuchElementException when the latest dialog lists no such version; the click
        // goes to the text's parent view.
        val item = ShadowDialog.getLatestDialog().window!!.decorView.tree()
            .first { it is TextView && it.text == version }
        (item.parent as View).performClick()
    }

    // The button shows the message and opens no dialog.
    private fun Activity.refuses(id: Int, message: String) {
        click(id)
        assertEquals(message, ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
    }

    /**
     * The same file name that Phone.install writes.
     */
    private fun server(version: String) = File(phone.dir, "frida-server-$version-android-arm")

    @Test
    fun startShowsCpuNewestAndInstalledVersions() {
        // Sorted as text, this tag list ends with 9.1.28, so expecting 16.1.0 checks that the
        // newest version is chosen by number, not by its place in the list.
        phone = Phone(listOf("9.1.28", "16.0.0", "16.1.0"))
        phone.install("16.0.0")
        val activity = loaded(phone.start())
        assertEquals("arm", activity.text(R.id.tvCpu))
        assertEquals("16.1.0", activity.text(R.id.tvServerVersion))
        assertEquals("16.0.0", activity.text(R.id.tvLocalVersion))
    }

    @Test
    fun updateInstallsThePickedVersion() {
        val activity = loaded(phone.start())
        activity.click(R.id.updateServer)
        pick("16.1.0")
        idleUntil { activity.text(R.id.tvLocalVersion) == "16.1.0" }
        // canExecute checks that the downloaded file was made executable, as the files
        // Phone.install writes are.
        assertTrue(server("16.1.0").canExecute())
    }

    @Test
    fun updateDownloadsAgainAfterADownloadBrokeOff() {
        val activity = loaded(phone.start())
        // The first release download drops midway; the second pick must fetch the file again and
        // succeed.
        phone.github.breakNextDownload = true
        activity.click(R.id.updateServer)
        pick("16.1.0")
        idleUntil { ShadowToast.showedToast("get allVersions frida-server failed.Please retry") }
        activity.click(R.id.updateServer)
        pick("16.1.0")
        idleUntil { activity.text(R.id.tvLocalVersion) == "16.1.0" }
    }

    @Test
    fun failedDownloadInstallsNothing() {
        val activity = loaded(phone.start())
        activity.click(R.id.updateServer)
        // 16.0.0 has no build on the default phone, so its download gets a 404.
        pick("16.0.0")
        // The last status posted; "download frida-server failed" may be coalesced with it.
        idleUntil { ShadowToast.showedToast("get allVersions frida-server failed.Please retry") }
        assertFalse(server("16.0.0").exists())
        // An empty local version shows that nothing is reported installed after the failure.
        assertEquals("", activity.text(R.id.tvLocalVersion))
    }

    @Test
    fun updateRefusesAnUnsupportedCpu() {
        ShadowBuild.setSupportedAbis(arrayOf("mips"))
        val activity = loaded(phone.start())
        activity.refuses(R.id.updateServer, "cpu not support")
    }

    @Test
    fun updateRefusesWhenRemoteListEqualsLocal() {
        // The remote list and the installed set are both just 16.1.0.
        phone = Phone(listOf("16.1.0"))
        phone.install("16.1.0")
        val activity = loaded(phone.start())
        activity.refuses(R.id.updateServer, "you have the latest version")
    }

    @Test
    fun startServerStartsAndStopsThePickedVersion() {
        phone.install("16.0.0")
        val activity = loaded(phone.start())
        val button = activity.findViewById<TextView>(R.id.startServer)!!
        button.performClick()
        pick("16.0.0")
        // The server runs in the background, so the test waits until ps shows it and the button
        // label has changed.
        idleUntil { phone.liveServers("16.0.0") == 1 && button.text == activity.getString(R.string.stopServer) }
        button.performClick()
        // Stopping also goes through the version dialog.
        pick("16.0.0")
        idleUntil { phone.liveServers("16.0.0") == 0 && button.text == activity.getString(R.string.startServer) }
    }

    @Test
    fun startRefusesWhenNothingIsInstalled() {
        val activity = loaded(phone.start())
        activity.refuses(R.id.startServer, "Not yet installed. You need install server first")
    }
}
