/*
 * A prompt dialog listener that does nothing on cancel or confirm.
 */
package com.download.insta.save

import com.appkit.core.dialog.PromptDialog

class InterstitialListener : PromptDialog.Listener {
    override fun onCancel() {

    }

    override fun onConfirm() {

    }
}
