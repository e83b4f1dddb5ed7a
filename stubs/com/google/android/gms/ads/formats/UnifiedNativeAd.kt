// Stand-in for the AdMob SDK's UnifiedNativeAd: a plain local ad with text only.
package com.google.android.gms.ads.formats

class UnifiedNativeAd(val headline: String, val body: String, val isTestAd: Boolean) {
    // A text-only ad holds nothing to release.
    fun destroy() {}

    fun interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }
}
