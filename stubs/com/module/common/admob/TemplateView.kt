// Stand-in for the native-ad template view: a vertical LinearLayout showing the ad's text in a TextView.
package com.module.common.admob

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd

class TemplateView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val text = TextView(context)
    private var style: TemplateViewStyle? = null

    init {
        orientation = VERTICAL
        addView(text)
    }

    fun setStyles(styles: TemplateViewStyle) {
        style = styles
    }

    fun setNativeAd(ad: UnifiedNativeAd?) {
        text.text = if (ad == null) "" else "Ad: ${ad.headline}\n${ad.body}"
    }
}
