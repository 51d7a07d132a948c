// Stand-in for GitHub, which these machines can't reach: a local server on MockWebServer that
// answers the tag list from the versions it holds, in GitHub's alphabetical order, a release file for
// each version that has a build, and 404 for anything else. start() points MyApplication.httpClient
// at it. breakNextDownload makes the next release file break off midway.
package me.shingle.fridaserver.stubs

import com.google.gson.Gson

import java.io.ByteArrayOutputStream

import me.shingle.fridaserver.base.MyApplication
import me.shingle.fridaserver.model.GithubTag

import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

import okio.Buffer

import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream

class GithubStandIn(
    private val versions: List<String>,
    private val builds: List<String> = versions
) : Dispatcher() {

    private val server = MockWebServer()

    @Volatile
    var breakNextDownload = false

    fun start() {
        server.dispatcher = this
        server.start()
        val local = server.url("/")
        MyApplication.httpClient = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host(local.host).port(local.port)
            chain.proceed(chain.request().newBuilder().url(url.build()).build())
        }.build()
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.path == "/repos/frida/frida/git/refs/tags") {
            // Each entry has only ref; GitHub's entries also carry node_id, url and object.
            return MockResponse().setBody(Gson().toJson(versions.sorted().map { GithubTag("refs/tags/$it") }))
        }
        val file = Regex("/frida/frida/releases/download/([^/]+)/frida-server-\\1-android-\\w+\\.xz")
            .matchEntire(request.path ?: "")
        if (file != null && file.groupValues[1] in builds) {
            val xz = ByteArrayOutputStream()
            XZOutputStream(xz, LZMA2Options()).use { it.write(SERVER_PROGRAM.toByteArray()) }
            // The file is answered directly; GitHub answers a release download with a redirect to
            // its file store.
            val response = MockResponse().setBody(Buffer().write(xz.toByteArray()))
            if (breakNextDownload) {
                breakNextDownload = false
                response.socketPolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY
            }
            return response
        }
        return MockResponse().setResponseCode(404)
    }

    companion object {
        // A small server: it runs until it is killed.
        const val SERVER_PROGRAM = "#!/bin/sh\nwhile true; do sleep 1; done\n"
    }
}
