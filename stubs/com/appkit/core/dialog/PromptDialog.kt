// Stand-in for the AppKit rating/feedback prompt: a plain AlertDialog; state kept in SharedPreferences.
package com.appkit.core.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog

class PromptDialog(private val context: Context) {
    interface Listener {
        fun onCancel()
        fun onConfirm()
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun show() {
        AlertDialog.Builder(context)
            .setTitle("Enjoying the app?")
            .setMessage("Tell us what you think.")
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                prefs(context).edit().putBoolean(KEY_CONFIRMED, true).apply()
                dialog.dismiss()
                listener?.onConfirm()
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.dismiss()
                listener?.onCancel()
            }
            .show()
    }

    companion object {
        private const val KEY_ASKED = "asked_count"
        private const val KEY_CONFIRMED = "confirmed"

        private fun prefs(context: Context) =
            context.getSharedPreferences("prompt_dialog", Context.MODE_PRIVATE)

        /** Counts each ask; true on every 3rd ask unless the user has confirmed before. */
        fun shouldShow(context: Context): Boolean {
            val prefs = prefs(context)
            val asked = prefs.getInt(KEY_ASKED, 0) + 1
            prefs.edit().putInt(KEY_ASKED, asked).apply()
            return !prefs.getBoolean(KEY_CONFIRMED, false) && asked % 3 == 0
        }
    }
}
