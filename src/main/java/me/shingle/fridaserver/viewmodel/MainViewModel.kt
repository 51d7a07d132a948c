/*
 * Keeps the state for a screen that installs, starts and stops frida-server binaries on an Android
 * device, as LiveData that the UI observes. Release tags are fetched from the GitHub API and
 * sorted newest first. A chosen version is downloaded as an .xz archive into the app's files
 * directory, decompressed, and moved by root shell into /data/local/tmp. The installed versions
 * are then read back from a directory listing. Each public action runs in viewModelScope and
 * reports progress and failures through the status and err values.
 */
package me.shingle.fridaserver.viewmodel

import android.os.Build
import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.shingle.fridaserver.base.MyApplication
import me.shingle.fridaserver.model.GithubTag
import me.shingle.fridaserver.utils.Shell

import okhttp3.Request
import okhttp3.Response

import okio.buffer
import okio.sink

import org.tukaani.xz.BasicArrayCache
import org.tukaani.xz.XZInputStream

class MainViewModel : ViewModel() {

    var serverStatus = MutableLiveData(false)

    /**
     * File names of the installed servers, posted together with localVersion and kept in the same
     * order as it.
     */
    var serverName = MutableLiveData(ArrayList<String>())

    // 所有的Tag版本
    var allVersions = MutableLiveData(ArrayList<String>())

    // 最新版本的下载路径
    private var latestVersionUrl = MutableLiveData("")

    // 下载进度
    var downloadProgress = MutableLiveData(0)

    /**
     * Declared before cpu on purpose: cpu's initializer calls getCpuSupport, which may post to
     * status, so status must already exist.
     */
    var status = MutableLiveData<String>()

    // CPU 架构 arm arm64 x86 x86_64
    var cpu = MutableLiveData(getCpuSupport())

    // 本地已安装的server版本
    var localVersion = MutableLiveData(ArrayList<String>())

    /**
     * Receives exceptions caught by the coroutine actions, so the UI can show them.
     */
    var err = MutableLiveData<Exception>()

    /**
     * On Lollipop and later, the first entry of SUPPORTED_ABIS is the device's preferred ABI.
     * Older releases only offer CPU_ABI.
     */
    private fun getCpuAbi(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Build.SUPPORTED_ABIS[0]
        } else {
            Build.CPU_ABI
        }
    }

    /**
     * Picks the last entry of supportCpus that occurs in the ABI string, so the order of that
     * array decides ties. For example, "arm64-v8a" contains both "arm" and "arm64", so the result
     * is "arm64". "armeabi-v7a" matches only "arm", and "x86_64" ends as "x86_64".
     */
    private fun getCpuSupport(): String {
        var ret = ""
        val cpuAbi = getCpuAbi()
        supportCpus.forEach {
            if (cpuAbi.contains(it)) {
                ret = it;
            }
        }
        if (ret.isEmpty()) {
            status.postValue(NotSupport)
            ret = NotSupport
        }
        return ret
    }


    // 获取 /data/local/tmp/目录下，文件名中包含 frida-server 的文件并返回文件的版本号
    fun getLocalStatus(): ArrayList<String> {
        // Parses names such as frida-server-16.1.0-android-arm64. Splitting on "-" gives five
        // parts, and part 2 is the version. If the listing fails or is empty, an empty list comes
        // back and nothing is posted. If no name matches, the list holds only NotInstall and the
        // LiveData keep their old values.
        Log.e(MyApplication.TAG, "getLocalStatus")
        // 本地所有server版本列表
        val ver = ArrayList<String>()
        val svrname = ArrayList<String>()
        val fileList = shellListFiles()
        if (fileList.isEmpty()) {
            Log.e(MyApplication.TAG, "fileList is  empty");
            return ver
        }
        fileList.forEach { line ->
            if (!line.contains(FridaServer)) {
                return@forEach
            }
            val strs = line.split("-")
            if (strs.size < 4) {
                return@forEach
            }
            ver.add(strs[2])
            svrname.add(line)
        }
        if (ver.isEmpty()) {
            ver.add(NotInstall)
        } else {
            localVersion.postValue(ver)
            serverName.postValue(svrname)
        }
        return ver
    }

    /**
     * The steps must run in this order: fetch the archive, unpack it beside itself, move the
     * binary into ServerPath, then list that directory again. The final listing runs on IO because
     * it blocks on a shell command.
     */
    fun updateServer(version: String) {
        Log.e(MyApplication.TAG, "updateServer")
        viewModelScope.launch {
            try {
                val url = getDownloadUrl(version)
                val downloadedFile = File(MyApplication.appCtx().filesDir, getServerName(version) + ".xz")
                // Strips the extension to get the name of the unpacked binary, which keeps the
                // name shellMoveServer and shellStartServer expect.
                val storeFile = File(downloadedFile.absolutePath.replace(".xz", ""))
                beginDownload(url, downloadedFile)
                decompressXZ(downloadedFile, storeFile)
                shellMoveServer(storeFile)
                withContext(Dispatchers.IO) { getLocalStatus() }
            } catch (err: Exception) {
                Log.e(MyApplication.TAG, err.toString())
                status.postValue(GetVersionFailed)
                this@MainViewModel.err.postValue(err)
            }
        }
    }


    fun startServer(version: String) {
        viewModelScope.launch {
            try {
                shellStartServer(version)
            } catch (err: Exception) {
                Log.e(MyApplication.TAG, err.toString())
                status.postValue(GetVersionFailed)
                this@MainViewModel.err.postValue(err)
            }
        }
    }

    fun stopServer(version: String) {
        viewModelScope.launch {
            try {
                shellStopServer(version)
            } catch (err: Exception) {
                Log.e(MyApplication.TAG, err.toString())
                status.postValue(GetVersionFailed)
                this@MainViewModel.err.postValue(err)
            }
        }
    }


    /**
     * Most failures are already caught inside getReleaseTags. This handler only sees what escapes
     * it.
     */
    fun getTags() {
        viewModelScope.launch {
            try {
                async { getReleaseTags() }.await()
            } catch (err: Exception) {
                Log.e(MyApplication.TAG, err.toString())
                status.postValue(GetVersionFailed)
                this@MainViewModel.err.postValue(err)
            }
        }
    }

    suspend fun getReleaseTags(): ArrayList<String> {
        val tags = ArrayList<String>()
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("https://api.github.com/repos/frida/frida/git/refs/tags")
                    .build()
                val response = MyApplication.httpClient.newCall(request).execute()
                if (response.isSuccessful) {
                    val gson = Gson()
                    val githubRefs = gson.fromJson(response.body!!.string(), Array<GithubTag>::class.java)
                    for (ref in githubRefs) {
                        // A ref reads like refs/tags/16.1.0, so part 2 is the tag. Refs with fewer
                        // parts are skipped.
                        val strs = ref.ref.split("/")
                        if (strs.size < 3) {
                            continue
                        }
                        tags.add(strs[2])
                    }
                    // Newest first. GitHub lists tags alphabetically, so each number is padded to
                    // compare by value: 16.1.0 comes before 9.1.28.
                    tags.sortByDescending { tag -> tag.split(".").joinToString(".") { it.padStart(8, '0') } }
                    allVersions.postValue(tags)
                    if (tags.isNotEmpty()) {
                        // The latest URL is built with the current cpu value, so it follows the
                        // device ABI.
                        latestVersionUrl.postValue(getDownloadUrl(tags[0]))
                    }
                } else {
                    response.close()
                    status.postValue(GetVersionFailed)
                }
            } catch (err: Exception) {
                Log.e(MyApplication.TAG, err.toString())
                status.postValue(GetLatestVersionUrlFailed)
                this@MainViewModel.err.postValue(err)
            }
        }
        return tags
    }

    /**
     * For version 16.1.0 on arm64, this gives
     * .../download/16.1.0/frida-server-16.1.0-android-arm64.xz.
     */
    fun getDownloadUrl(version: String): String {
        return String.format(
            "https://github.com/frida/frida/releases/download/%s/frida-server-%s-android-%s.xz",
            version,
            version,
            cpu.value
        )
    }

    fun getServerName(version: String): String {
        return String.format(
            "frida-server-%s-android-%s",
            version,
            cpu.value
        )
    }

    /**
     * Returns at once, posting nothing, if the archive is already present. Thanks to the .part
     * rename in saveFile, only complete archives are ever found here. Exceptions are handled here
     * and do not reach updateServer's handler.
     */
    suspend fun beginDownload(url: String, downloadedFile: File) {
        if (downloadedFile.exists()) {
            return
        }
        status.postValue(DownloadBegin)
        try {
            val response = downloadFile(url)
            if (response!!.isSuccessful) {
                // Posted before the body is read. The actual bytes are written afterwards by
                // saveFile.
                status.postValue(DownloadSucceed)
                saveFile(downloadedFile, response)
            } else {
                response.close()
                status.postValue(DownloadFailed)
            }
        } catch (error: IOException) {
            status.postValue(DownloadFailed)
        } catch (error: Exception) {
            err.postValue(error)
        }
    }

    /**
     * Runs the blocking OkHttp call on IO. Consuming or closing the returned response is left to
     * the caller.
     */
    suspend fun downloadFile(url: String): Response? {
        var response: Response? = null
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url).build()
            response = MyApplication.httpClient.newCall(request).execute()
        }
        return response
    }

    suspend fun saveFile(downloadedFile: File, response: Response) {
        withContext(Dispatchers.IO) {
            // Written beside the archive and renamed once whole: a download that broke off leaves
            // no archive, so the next try downloads it again.
            val partFile = File(downloadedFile.path + ".part")
            // writeAll keeps reading the body until its source is exhausted. use closes the file
            // sink even if the copy throws.
            partFile.sink().buffer().use { it.writeAll(response.body!!.source()) }
            partFile.renameTo(downloadedFile)
        }
    }

    /**
     * Any file without the .xz suffix is rejected with DecompressFailed. Otherwise the archive is
     * streamed in 8192-byte chunks, and the shared BasicArrayCache lets the decoder reuse its
     * large buffers. use closes both streams on success and on failure.
     */
    suspend fun decompressXZ(file: File, outFile: File) {
        withContext(Dispatchers.IO) {
            if (!file.name.endsWith(".xz")) {
                status.postValue(DecompressFailed)
                return@withContext
            }
            val buffer = ByteArray(8192)
            XZInputStream(BufferedInputStream(FileInputStream(file)), BasicArrayCache.getInstance()).use { xzInputStream ->
                FileOutputStream(outFile).use { fos ->
                    var length: Int
                    while (xzInputStream.read(buffer).also { length = it } != -1) {
                        fos.write(buffer, 0, length)
                    }
                    fos.flush()
                }
            }
            status.postValue(DecompressSucceed)
        }
    }

    suspend fun shellMoveServer(file: File) {
        withContext(Dispatchers.IO) {
            // mv targets the directory, so the binary keeps its name. That is why chmod then
            // addresses it as ServerPath plus file.name and must run after the move.
            val mvCmd = String.format("mv %s %s", shellQuote(file.absolutePath), shellQuote(ServerPath))
            val chmodCmd = String.format("chmod +x %s", shellQuote(ServerPath + file.name))
            Log.e(MyApplication.TAG, mvCmd)
            Log.e(MyApplication.TAG, chmodCmd)
            Shell.execCmd(mvCmd, true, true)
            Shell.execCmd(chmodCmd, true, true)
        }
    }

    suspend fun shellStartServer(version: String) {
        withContext(Dispatchers.IO) {
            val serverName = getServerName(version)
            if (!serverName.contains(FridaServer)) {
                return@withContext
            }
            // The trailing & puts the server in the background, so the shell call returns instead
            // of waiting on it.
            val startCmd = String.format("%s &", shellQuote(ServerPath + serverName))
            Log.e(MyApplication.TAG, startCmd)
            Shell.execCmd(startCmd, true, true)
        }
    }

    suspend fun shellStopServer(version: String) {
        withContext(Dispatchers.IO) {
            val serverName = getServerName(version)
            if (!serverName.contains(FridaServer)) {
                return@withContext
            }
            // pkill -f matches against full command lines, so the name matches a server started
            // through its full path.
            val stopCmd = String.format("pkill -f %s", shellQuote(serverName))
            Log.e(MyApplication.TAG, stopCmd)
            Shell.execCmd(stopCmd, true, true)
        }
    }

    /**
     * POSIX single quoting: each embedded quote closes the string, adds an escaped quote, and
     * reopens it. For example, a'b becomes 'a'\''b'.
     */
    private fun shellQuote(arg: String): String {
        return "'" + arg.replace("'", "'\\''") + "'"
    }

    private fun shellListFiles(): ArrayList<String> {
        val ret = ArrayList<String>()
        Log.e(MyApplication.TAG, String.format("ls %s", ServerPath))
        // A nonzero exit code means the listing failed. The error text is logged and an empty list
        // is returned.
        val result = Shell.execCmd(String.format("ls %s", ServerPath), true, true)
        if (result.result != 0) {
            Log.e(MyApplication.TAG, result.errorMsg!!)
            return ret
        }
        // Each line of the listing is trimmed so that stray whitespace does not end up in the
        // names.
        result.successMsg.split(Shell.LINE_SEP).forEach {
            ret.add(it.trim())
        }
        return ret
    }

    companion object {
        /**
         * The trailing slash is required, because file names are appended by plain string
         * concatenation.
         */
        const val ServerPath = "/data/local/tmp/"
        const val FridaServer = "frida-server"
        /**
         * The order matters: each longer name comes after the shorter name it contains, so
         * getCpuSupport ends on the more specific match.
         */
        val supportCpus = arrayOf("arm", "arm64", "x86", "x86_64")
        const val NotInstall = "not install"
        const val NotSupport = "not support"

        /**
         * These strings are posted to status to report progress and failures.
         */
        const val GetVersionFailed = "get version failed"
        const val GetLatestVersionUrlFailed = "get latest version failed"
        const val DownloadBegin = "download begin"
        const val DownloadCancel = "download cancel"
        const val DownloadSucceed = "download succeed"
        const val DownloadFailed = "download_failed"
        const val DecompressSucceed = "decompress succeed"
        const val DecompressFailed = "decompress failed"
    }
}
