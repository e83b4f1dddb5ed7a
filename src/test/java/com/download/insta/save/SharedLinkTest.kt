/*
 * Covers the two ways a link reaches the downloader: the "url" extra, both on MainActivity's
 * launch intent and on a later new intent, and ClipService reacting to a copied link by starting
 * MainActivity with that extra.
 */
package com.download.insta.save

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.download.insta.save.AppHost.waitUntil
import com.download.insta.save.data.repository.DataRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SharedLinkTest {
    /**
     * Each test copies this base intent with Intent(intent) before adding an extra, so the launch
     * intent and the new intent do not share extras.
     */
    private val intent = Intent(AppHost.app, MainActivity::class.java)

    @Test
    fun urlExtraOfTheStartAndOfANewIntentIsDownloaded() {
        val instagram = AppHost.Instagram()
        instagram.post("AAA", "a1.jpg")
        instagram.post("BBB", "b1.jpg")
        // Pausing before newIntent and resuming after it follows Android, which pauses an activity
        // before handing it a new intent.
        AppHost.launch(Intent(intent).putExtra("url", "https://www.instagram.com/p/AAA/"))
            .pause().newIntent(Intent(intent).putExtra("url", "https://www.instagram.com/p/BBB/")).resume()
        // Both post codes must reach the cache, which shows that the start extra and the
        // new-intent extra were each downloaded.
        waitUntil { DataRepository.Instance.get().hasCached("AAA") && DataRepository.Instance.get().hasCached("BBB") }
    }

    @Test
    fun copiedPostLinkStartsMainActivityAndPlainTextNothing() {
        // The service is only created, and the clip changes below are still picked up.
        Robolectric.buildService(ClipService::class.java).create()
        val clipboard = AppHost.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The link is cut out of the surrounding words, so the extra holds just the URL.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "see https://www.instagram.com/p/CCC/ now"))
        val started = shadowOf(AppHost.app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("https://www.instagram.com/p/CCC/", started.getStringExtra("url"))
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context
        // rather than an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        clipboard.setPrimaryClip(ClipData.newPlainText("", "just text"))
        assertNull(shadowOf(AppHost.app).nextStartedActivity)
    }
}
