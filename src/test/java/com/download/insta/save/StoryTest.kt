/*
 * Drives story and highlight downloads against the fake Instagram server. A story page yields a
 * user id, and the reels_media route returns items keyed by that id or by "highlight:" plus the
 * highlight id. Each media URL points back to a /f/ route whose body is the file name, so reading
 * a saved file tells which item was chosen. A story link first opens LoginActivity. After a
 * WebView login the story and highlight items are saved. A story page without a user opens login
 * again and clears the logged-in state.
 */
package com.download.insta.save

import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import com.download.insta.common.InstaHelper
import com.download.insta.save.AppHost.submit
import com.download.insta.save.AppHost.waitUntil
import com.download.insta.save.data.repository.DataRepository
import com.download.insta.save.login.LoginActivity
import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoryTest {
    private val instagram = AppHost.Instagram()
    private val activity = AppHost.launch().get()

    /**
     * Submits the link, waits until some activity has been started, and takes that intent, which
     * must be LoginActivity.
     */
    private fun opensLogin(link: String) {
        submit(activity, link)
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun storyAsksForLoginThenDownloadsItsItemAndExpiredAsksAgain() {
        // Builds an absolute URL on the mock server for a file name.
        val file = { name: String -> instagram.server.url("/f/$name").toString() }
        // The story page only gives user id 123, the key looked up in the reels map.
        instagram.page("/stories/someone/222/", "{\"StoriesPage\":[{\"user\":{\"id\":\"123\"}}]}")
        // The highlight page carries id 777, which matches the "highlight:777" reels key.
        instagram.page("/stories/highlights/777/", "{\"StoriesPage\":[{\"user\":{\"id\":\"9\"},\"highlight\":{\"id\":\"777\"}}]}")
        instagram.routes["/api/v1/feed/reels_media/"] = MockResponse().setBody("{\"reels\":{" +
            "\"123\":{\"user\":{\"username\":\"someone\"},\"items\":[{\"id\":\"111_123\",\"video_versions\":[{\"url\":\"${file("s1.mp4")}\"}]}," +
            "{\"id\":\"222_123\",\"image_versions2\":{\"candidates\":[{\"url\":\"${file("s2.jpg")}\"}]}}]}," +
            "\"highlight:777\":{\"user\":{\"username\":\"someone\"},\"items\":[{\"id\":\"333_9\",\"video_versions\":[{\"url\":\"${file("h3.mp4")}\"}]}]}}}")
        // Each file's body is its own name, so readText below shows which item was saved.
        for (name in listOf("s1.mp4", "s2.jpg", "h3.mp4")) instagram.routes["/f/$name"] = MockResponse().setBody(name)
        // Before any session exists, even a story link with extra query parameters leads to login.
        opensLogin("https://www.instagram.com/stories/someone/222/?utm_source=ig")

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The session cookie is set before the page-finished callback, so the login screen sees a
        // session, finishes, and marks the repository as logged in.
        CookieManager.getInstance().setCookie("https://www.instagram.com", "sessionid=s1")
        val webView = login.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        // Robolectric's WebView loads no pages, so onPageFinished is called by hand.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://www.instagram.com/")
        assertTrue(login.isFinishing)
        assertTrue(DataRepository.Instance.get().getLoggedIn().value!!)

        submit(activity, "https://www.instagram.com/stories/someone/222/?utm_source=ig")
        // Story 222 matches item "222_123", so s2.jpg is saved rather than s1.mp4.
        waitUntil { DataRepository.Instance.get().hasCached("222") }
        assertEquals("s2.jpg", File(InstaHelper.getSaveDir(), "s2.jpg").readText())
        // story_media_id picks item 333_9 of highlight 777, whose file is h3.mp4.
        submit(activity, "https://www.instagram.com/stories/highlights/777/?story_media_id=333_9")
        waitUntil { DataRepository.Instance.get().hasCached("333_9") }
        assertEquals("h3.mp4", File(InstaHelper.getSaveDir(), "h3.mp4").readText())

        // A story page without a user is handled like an expired session: login opens again and
        // both the helper and the repository report logged out.
        instagram.page("/stories/someone/444/", "{\"StoriesPage\":[{}]}")
        opensLogin("https://www.instagram.com/stories/someone/444/")
        assertFalse(InstaHelper.isLoggedIn())
        assertFalse(DataRepository.Instance.get().getLoggedIn().value!!)
    }
}
