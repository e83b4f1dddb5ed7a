/*
 * Logs the error code of each ad that fails to load through InstaHelper's debug log.
 */
package com.download.insta.save

import com.download.insta.common.InstaHelper
import com.google.android.gms.ads.AdListener

class MainActivityAdListener : AdListener() {
    override fun onAdFailedToLoad(errorCode: Int) {
        InstaHelper.log("onAdFailedToLoad $errorCode")
    }
}
