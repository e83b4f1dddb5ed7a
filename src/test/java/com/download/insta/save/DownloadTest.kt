/*
 * Drives the real MainActivity under Robolectric against AppHost's mock Instagram server,
 * submitting links through the download page and running the main looper until results appear. The
 * first test downloads a carousel plus a post queued behind it, then checks that a cached post
 * makes no request and previews correctly. The second goes through each failure message and shows
 * that later links still download.
 */
package com.download.insta.save

import android.widget.ProgressBar
import android.widget.TextView
import com.download.insta.common.InstaHelper
import com.download.insta.save.AppHost.submit
import com.download.insta.save.AppHost.waitUntil
import com.download.insta.save.data.repository.DataRepository
import com.download.insta.save.preview.PreviewActivity
import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * Field order matters: the server exists and the base URL preference points at it before the
     * activity starts.
     */
    private val instagram = AppHost.Instagram()
    private val activity = AppHost.launch().get()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Resetting the toast record first means the wait only ends on a toast caused by this link.
     */
    private fun toastAfter(link: String): String {
        ShadowToast.reset()
        submit(activity, link)
        waitUntil { ShadowToast.shownToastCount() > 0 }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun postDownloadsEachFileQueuesTheNextComesFromCacheAndPreviews() {
        instagram.post("AAA", "a1.jpg", "a2.jpg")
        instagram.post("BBB", "b1.jpg")
        // The link sits inside other text and carries a query, yet it still yields key AAA.
        // Submitting BBB while AAA is in progress gives the queue toast.
        submit(activity, "look https://www.instagram.com/p/AAA/?igsh=x")
        assertEquals("Added to the download queue", toastAfter("https://www.instagram.com/p/BBB/"))
        // BBB was queued behind AAA, so its cache entry means both posts have finished.
        waitUntil { DataRepository.Instance.get().hasCached("BBB") }
        // 40000 is the default file size in AppHost.post.
        for (name in listOf("a1.jpg", "a2.jpg", "b1.jpg")) assertEquals(40000, File(InstaHelper.getSaveDir(), name).length())
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.progress_bar).progress)
        assertEquals("Saved to " + InstaHelper.getSaveDir() + "/b1.jpg", text(R.id.path_text))
        assertTrue(activity.badge!!.isVisible)

        // The request count staying equal proves the repeated link was answered from the history
        // without fetching the page.
        val requests = instagram.server.requestCount
        assertEquals("Already downloaded", toastAfter("https://www.instagram.com/p/AAA/"))
        assertEquals(requests, instagram.server.requestCount)
        activity.findViewById<TextView>(R.id.preview_btn).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("AAA", intent.getStringExtra("post"))
        // The preview shows 2 files, the owner user_AAA and the caption that AppHost.post built.
        val preview = Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().get()
        assertEquals("2 files · user_AAA\ncaption AAA", preview.findViewById<TextView>(R.id.preview_info).text.toString())
    }

    @Test
    fun eachErrorEndsInItsMessageAndTheNextLinkWorks() {
        assertEquals("No Instagram link found", toastAfter("no link here"))
        // LoginAndSignupPage is none of the keys parseMedia knows, so it returns null, which gives
        // the private-post message.
        instagram.page("/p/PRIV/", "{\"LoginAndSignupPage\":[{}]}")
        assertEquals("This post is private or has no media", toastAfter("https://www.instagram.com/p/PRIV/"))
        instagram.page("/p/CHAL/", "{\"Challenge\":[{}]}")
        assertEquals("Instagram asks you to verify your account in its app", toastAfter("https://www.instagram.com/p/CHAL/"))
        instagram.routes["/p/BUSY/"] = MockResponse().setResponseCode(429)
        assertEquals("Too many requests; wait a few minutes", toastAfter("https://www.instagram.com/p/BUSY/"))
        // The regex matches, but {broken} is not valid JSON, so parsing throws and ends in the
        // network error message.
        instagram.routes["/p/BROKEN/"] = MockResponse().setBody("window._sharedData = {broken};</script>")
        assertEquals("Network error, try again", toastAfter("https://www.instagram.com/p/BROKEN/"))

        // A not-found page ends in a dialog rather than a toast.
        instagram.page("/p/GONE/", "{\"HttpErrorPage\":[{}]}")
        submit(activity, "https://www.instagram.com/p/GONE/")
        waitUntil { ShadowDialog.getLatestDialog() != null }
        // The page lists missing.jpg but its file route is removed, so downloading that file gets
        // a 404.
        instagram.post("BAD", "missing.jpg")
        instagram.routes.remove("/f/missing.jpg")
        submit(activity, "https://www.instagram.com/p/BAD/")
        waitUntil { text(R.id.status_text) == "A file failed; paste the next link" }
        // After all the failures, a good link still downloads and is cached.
        instagram.post("FINE", "fine.jpg")
        submit(activity, "https://www.instagram.com/p/FINE/")
        waitUntil { DataRepository.Instance.get().hasCached("FINE") }
    }
}
