/*
 * Stores the application context in a static field at startup, so code without a Context, such as
 * MainActivity's drawer handler, can reach it. It then sets night mode to follow the system and
 * initializes AppKit and FileDownloader with that same context.
 */
package com.download.insta.save

import android.content.Context

import androidx.appcompat.app.AppCompatDelegate

import com.appkit.core.AppKit
import com.liulishuo.filedownloader.FileDownloader
import core.app.BaseApplication

class MyApplication : BaseApplication() {

    companion object {
        private var appContext: Context? = null

        /**
         * Returns null until onCreate has run.
         */
        fun getContext(): Context? {
            return appContext
        }
    }

    override fun onCreate() {
        super.onCreate()

        appContext = getApplicationContext()


        // 跟随系统夜间模式
        AppCompatDelegate.setDefaultNightMode(-1)
        AppKit.init(getApplicationContext())

        FileDownloader.setup(getApplicationContext())
    }
}
