// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that the
// app calls. No ad ever loads: isLoaded and hasVideoContent stay false and no callback fires.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

open class AdListener {
    open fun onAdLoaded() {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val responseInfo: String?)

class VideoOptions private constructor() {
    class Builder {
        /**
         * The muted flag is ignored here and build() carries no options, whereas the SDK's builder
         * records whether video ads start muted.
         */
        fun setStartMuted(muted: Boolean) = this
        fun build() = VideoOptions()
    }
}

class VideoController {
    fun setVideoLifecycleCallbacks(callbacks: VideoLifecycleCallbacks) {}

    fun hasVideoContent() = false

    abstract class VideoLifecycleCallbacks {
        open fun onVideoEnd() {}
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    val isLoaded = false

    fun loadAd(request: AdRequest) {}

    fun show() {}
}

class NativeExpressAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var videoOptions: VideoOptions? = null
    val videoController = VideoController()
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {}
}
