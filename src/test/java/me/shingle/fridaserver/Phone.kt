/*
 * Besides what the class comment says, start() hooks the test thread: an uncaught exception is
 * stored instead of ending the run, and a SecurityManager counts every su started on that thread.
 * clean() must follow start(). It undoes both hooks, kills and deletes servers, and only then
 * fails the test on a stored crash or a nonzero count. idleUntil and View.tree are the helpers
 * tests use to wait for the app and to search its views.
 */
package me.shingle.fridaserver

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.io.File
import java.security.Permission

import me.shingle.fridaserver.stubs.GithubStandIn
import me.shingle.fridaserver.view.MainActivity
import me.shingle.fridaserver.viewmodel.MainViewModel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// The rooted phone is this machine, where su runs as root: this makes its /data/local/tmp, puts
// servers there and removes what it put there, and starts the app on it with GitHub's stand-in.
class Phone(versions: List<String>, builds: List<String> = versions) {

    val github = GithubStandIn(versions, builds)
    val dir = File(MainViewModel.ServerPath)
    /**
     * Recorded so that clean removes the folder and its parents only when this run created them.
     */
    private val dirExisted = dir.exists()
    /**
     * The thread that builds Phone; the crash and su checks treat it as the app's main thread.
     */
    private val mainThread = Thread.currentThread()
    private val mainHandler = mainThread.uncaughtExceptionHandler
    private var crash: Throwable? = null
    private var mainThreadRootCommands = 0

    fun install(version: String) {
        dir.mkdirs()
        File(dir, "frida-server-$version-android-arm").apply {
            writeText(GithubStandIn.SERVER_PROGRAM)
            setExecutable(true)
        }
    }

    fun start(): MainActivity {
        dir.mkdirs()
        github.start()
        // An exception that reaches the main thread's handler is a crash on a phone.
        mainThread.setUncaughtExceptionHandler { _, e -> crash = e }
        // A root command on the main thread freezes the screen until su answers.
        System.setSecurityManager(object : SecurityManager() {
            // Permission checks do nothing, so installing this manager blocks nothing, including
            // the reset to null in clean.
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExec(cmd: String) {
                // ProcessBuilder passes the program name to checkExec, so a Shell call with
                // isRooted true on this thread is counted.
                if (cmd == "su" && Thread.currentThread() == mainThread) mainThreadRootCommands++
            }
        })
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    // Live processes only: a killed server may linger as <defunct>.
    fun liveServers(version: String): Int =
        ProcessBuilder("ps", "-eo", "stat=,args=").start().inputStream.bufferedReader().readLines()
            .count { !it.trim().startsWith("Z") && it.contains("frida-server-$version-android") }

    fun clean() {
        System.setSecurityManager(null)
        // pkill -f matches the whole command line, so it kills a server of any version started
        // from this folder.
        ProcessBuilder("pkill", "-f", dir.path + "/frida-server-").start().waitFor()
        // listFiles gives null when the folder is gone, and then nothing is deleted.
        dir.listFiles { file -> file.name.startsWith("frida-server-") }?.forEach { it.delete() }
        if (!dirExisted) {
            // Walks dir and its two parents, for /data/local/tmp that is tmp, local and data;
            // File.delete removes only empty folders, so a parent holding anything else stays.
            generateSequence(dir) { it.parentFile }.take(3).forEach { it.delete() }
        }
        github.stop()
        // The hooks are undone before the asserts, so a failing check still leaves the next test
        // with a normal thread.
        mainThread.uncaughtExceptionHandler = mainHandler
        assertNull("the app crashed", crash)
        assertEquals("root commands on the main thread", 0, mainThreadRootCommands)
    }
}

// Runs the main looper until the condition holds, while the app's IO work goes on.
fun idleUntil(condition: () -> Boolean) {
    // Ten seconds; after that the final assert fails while the condition is still false.
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        // idle runs the tasks queued on the main looper, such as results posted from IO threads,
        // and the sleep gives those threads time to work.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // Checks once more, so a timeout fails the test.
    assertTrue(condition())
}

/**
 * Depth first, each view before its children, starting with this view.
 */
fun View.tree(): Sequence<View> = sequenceOf(this) + when (this) {
    is ViewGroup -> (0 until childCount).asSequence().flatMap { getChildAt(it).tree() }
    else -> emptySequence()
}
