// Stand-in for the AdMob SDK's MobileAds: reaches no network; initialize only logs.
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

object MobileAds {
    fun initialize(context: Context) {
        Log.d("Stub", "MobileAds.initialize (no network)")
    }
}
