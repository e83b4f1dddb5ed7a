package com.download.insta.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.CookieManager
import com.download.insta.save.MyApplication
import com.download.insta.save.R
import com.download.insta.save.data.MediaBean
import com.download.insta.save.data.repository.DataRepository
import java.io.File
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * Links, the instagram.com session cookie, reading Instagram's pages, the save folder, the app's
 * outgoing intents and logging, shared by the screens and DownloadViewModel.
 */
object InstaHelper {
    private const val TAG = "InstaSave"
    private const val INSTAGRAM = "https://www.instagram.com"

    /**
     * The last link that ClipService handed on; reset() forgets it so that it can be handed on again.
     */
    var lastUrl: String? = null

    fun log(msg: String) {
        Log.d(TAG, msg)
    }

    fun reset() {
        lastUrl = null
    }

    /**
     * The first Instagram post, reel or story link in the text, or "" when there is none.
     */
    fun extractUrl(text: String?): String {
        val matcher = Pattern.compile("https?://(www\\.)?instagram\\.com/(p|reel|tv|stories)/\\S+").matcher(text ?: "")
        return if (matcher.find()) matcher.group() else ""
    }

    /**
     * A link's cache key: a story item's media id, else the id after p/, reel/, tv/ or stories/user/.
     * A key passes through unchanged, so a bean's post gives the same key as its link.
     */
    fun parseShortcode(url: String): String {
        val story = Pattern.compile("story_media_id=(\\d+_\\d+)").matcher(url)
        if (story.find()) return story.group(1)!!
        val matcher = Pattern.compile("(?:p|reel|tv|stories/[^/]+)/([\\w-]+)").matcher(url)
        return if (matcher.find()) matcher.group(1)!! else url
    }

    fun getCookie(): String = CookieManager.getInstance().getCookie(INSTAGRAM) ?: ""

    fun isLoggedIn(): Boolean = getCookie().contains("sessionid=")

    /**
     * Removes the cookies of the app's WebView, which only signs in to Instagram, so the user is out.
     */
    fun clearCookies() {
        CookieManager.getInstance().removeAllCookies(null)
        DataRepository.Instance.get().getLoggedIn().setValue(false)
    }

    /**
     * Reads the window._sharedData of a post or story page. Null when the page holds neither a post
     * nor a known status, as a private post's login page does.
     */
    fun parseMedia(page: String): MediaBean? {
        val bean = MediaBean()
        if (page.contains("Please wait a few minutes")) {
            bean.setStatus(bean.statusRateLimited())
            return bean
        }
        val matcher = Pattern.compile("window\\._sharedData = (\\{.*?\\});</script>", Pattern.DOTALL).matcher(page)
        if (!matcher.find()) return null
        val data = JSONObject(matcher.group(1)!!).getJSONObject("entry_data")
        if (data.has("HttpErrorPage")) {
            bean.setStatus(bean.statusNotFound())
        } else if (data.has("Challenge")) {
            bean.setStatus(bean.statusChallenge())
        } else if (data.has("StoriesPage")) {
            // a page without the user or highlight no longer comes with a valid session
            val story = data.getJSONArray("StoriesPage").getJSONObject(0)
            bean.setStatus(bean.statusStory())
            bean.setReelId(story.optJSONObject("user")?.optString("id"))
            bean.setHighlightId(story.optJSONObject("highlight")?.optString("id"))
        } else if (data.has("PostPage")) {
            val media = data.getJSONArray("PostPage").getJSONObject(0).getJSONObject("graphql").getJSONObject("shortcode_media")
            val owner = media.getJSONObject("owner")
            bean.setPost(media.getString("shortcode"))
            bean.setUsername(owner.optString("username"))
            bean.setProfilePic(owner.optString("profile_pic_url"))
            bean.setTimestamp(media.optLong("taken_at_timestamp"))
            val captions = media.optJSONObject("edge_media_to_caption")?.optJSONArray("edges")
            bean.setCaption(captions?.optJSONObject(0)?.getJSONObject("node")?.optString("text") ?: "")
            // a carousel lists each of its files as a child; a single photo or video is the media itself
            val children = media.optJSONObject("edge_sidecar_to_children")?.optJSONArray("edges")
            val nodes = if (children == null) listOf(media) else (0 until children.length()).map { children.getJSONObject(it).getJSONObject("node") }
            for (node in nodes) {
                bean.getImgs().add(if (node.optBoolean("is_video")) node.getString("video_url") else node.getString("display_url"))
            }
        } else {
            return null
        }
        return bean
    }

    fun getSaveDir(): String =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath + File.separator + "InstaSave"

    /**
     * The last segment of the URL's path, without its query.
     */
    fun getFileName(url: String): String = url.substringBefore('?').substringAfterLast('/')

    fun scanFile(path: String) {
        MediaScannerConnection.scanFile(MyApplication.getContext(), arrayOf(path), null, null)
    }

    /**
     * Opens the URL in a new task, as the context may be the application's.
     */
    fun openUrl(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            log("openUrl $e")
        }
    }

    fun shareApp(activity: Activity) {
        val link = "https://play.google.com/store/apps/details?id=" + activity.packageName
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
            .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, link))
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_app)))
    }

    /**
     * Starts a mail to the feedback address; false when no app can take it.
     */
    fun sendFeedback(activity: Activity): Boolean {
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.feedback_email)))
            .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject))
        if (mail.resolveActivity(activity.packageManager) == null) return false
        activity.startActivity(mail)
        return true
    }
}
