// Stand-in for the AppKit library's entry point: only keeps the application context.
package com.appkit.core

import android.content.Context
import android.util.Log

object AppKit {
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext ?: context
        Log.d("Stub", "AppKit.init")
    }
}
