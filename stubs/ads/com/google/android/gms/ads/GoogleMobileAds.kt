// Stand-in for Google Mobile Ads, which no registry here serves: an ad service is not rebuilt,
// so every ad load fails.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    // No ad service to start.
    fun initialize(context: Context, appId: String) {}
}

class AdRequest private constructor() {

    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdFailedToLoad(errorCode: Int) {}
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var adListener: AdListener? = null

    // Reports the failure later, on the main thread, to the listener set by then.
    fun loadAd(request: AdRequest) {
        // The request is ignored here; the real AdView sends it and can load an ad.
        post { adListener?.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR) }
    }

    private companion object {
        const val ERROR_CODE_NETWORK_ERROR = 2
    }
}
