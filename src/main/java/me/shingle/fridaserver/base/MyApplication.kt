/*
 * Stores the Application when it is created so appCtx() can reach its context from anywhere, and
 * holds the shared HTTP client, which other code may replace.
 */
package me.shingle.fridaserver.base

import android.app.Application
import android.content.Context

import okhttp3.OkHttpClient

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        const val TAG = "FridaServer"

        private lateinit var instance: MyApplication

        // The app's HTTP client. A var, so that a setting can point it elsewhere.
        var httpClient = OkHttpClient()

        /**
         * Before onCreate has set instance, this throws UninitializedPropertyAccessException.
         */
        fun appCtx(): Context = instance.applicationContext
    }
}
