package com.download.insta.save

import android.app.Service
import android.content.ClipboardManager
import android.content.Intent
import android.os.IBinder
import android.text.TextUtils
import com.download.insta.common.InstaHelper

/**
 * Watches the clipboard and starts MainActivity with a copied Instagram link as its "url" extra.
 * The same link is handed on once until InstaHelper.reset().
 */
class ClipService : Service() {
    private lateinit var clipboard: ClipboardManager
    private val listener = ClipboardManager.OnPrimaryClipChangedListener {
        val url = InstaHelper.extractUrl(clipboard.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString())
        if (!TextUtils.isEmpty(url) && url != InstaHelper.lastUrl) {
            InstaHelper.lastUrl = url
            startActivity(Intent(this, MainActivity::class.java).putExtra("url", url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun onCreate() {
        super.onCreate()
        clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.addPrimaryClipChangedListener(listener)
    }

    override fun onDestroy() {
        clipboard.removePrimaryClipChangedListener(listener)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
