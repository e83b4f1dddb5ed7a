// Stand-in for the AppKit activity statistics tracker: records nothing, only logs.
package com.appkit.core.stats

import android.app.Activity
import android.util.Log

object ActivityTracker {
    fun onResume(activity: Activity) {
        Log.d("Stub", "ActivityTracker.onResume ${activity.javaClass.simpleName}")
    }

    fun onPause(activity: Activity) {
        Log.d("Stub", "ActivityTracker.onPause ${activity.javaClass.simpleName}")
    }
}
