// Stand-in for the AdMob SDK's AdLoader: reaches no network; loadAd hands over one local test ad at once.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd

class AdLoader private constructor(
    private val onAd: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener?,
    private val listener: AdListener?,
) {
    fun loadAd(request: AdRequest) {
        onAd?.onUnifiedNativeAdLoaded(
            UnifiedNativeAd("Test ad", "A stand-in ad; no ad network is reached.", isTestAd = true)
        )
        listener?.onAdLoaded()
    }

    class Builder(context: Context, adUnitId: String) {
        private var onAd: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener? = null
        private var listener: AdListener? = null

        fun forUnifiedNativeAd(onAd: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener): Builder =
            apply { this.onAd = onAd }

        /**
         * The options are dropped here, whereas the AdMob SDK applies them to the native ads it
         * loads.
         */
        fun withNativeAdOptions(options: NativeAdOptions): Builder = this

        fun withAdListener(listener: AdListener): Builder = apply { this.listener = listener }

        fun build(): AdLoader = AdLoader(onAd, listener)
    }
}
