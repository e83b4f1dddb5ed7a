/*
 * Drives a download flow: a URL from submitUrl is either served from the repository cache or
 * fetched as a page, parsed into a MediaBean, and its media URLs downloaded one after another into
 * the save directory. All control runs through handleAction, which sends each action code to the
 * handler for the value held in state. The same action can therefore mean different things: a new
 * URL starts work when idle or cached, but is queued while fetching or downloading. Story links
 * take an extra step, because the page parse yields a StoryBean and loadStoryFromInstagram then
 * asks the reels feed for the matching item. Results reach the UI only through the MutableLiveData
 * fields, which the network and download callbacks update.
 */
package com.download.insta.save.viewmodel

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.download.insta.common.InstaHelper
import com.download.insta.save.MyApplication
import com.download.insta.save.R
import com.download.insta.save.data.MediaBean
import com.download.insta.save.data.StoryBean
import com.download.insta.save.data.repository.DataRepository
import com.download.insta.save.preview.PreviewActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadQueueSet
import com.liulishuo.filedownloader.FileDownloader
import okhttp3.ResponseBody
import java.io.File
import java.util.LinkedList
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DownloadViewModel : ViewModel() {
    /**
     * State codes held in state. The initial state is idle, and handleAction compares state
     * against each of these values to pick a handler.
     */
    private var stateIdle = 0
    private val stateFetching = 1
    private val stateWaiting = 11
    private val stateDownloading = 2
    private val stateRequesting = 3
    private val stateCached = 4
    private var state = stateIdle
    /**
     * Action codes passed to handleAction with a payload whose type depends on the action.
     * actionUrl carries a String URL, and actionMediaReady and actionComplete carry a MediaBean.
     * actionResponse carries an Int status or a StoryBean, and actionQueued carries the failed
     * download task.
     */
    private val actionUrl = 1
    private val actionMediaReady = 2
    private val actionResponse = 3
    private val actionQueued = 4
    private val actionComplete = 5
    /**
     * Negative status codes sent as actionResponse data. handleFetching turns each one into a
     * message, an event or the challenge flag.
     */
    val codeNotFound = -1
    val codeGenericError = -2
    val codeNetworkError = -3
    val codeChallenge = -5
    val codeRateLimited = -6
    /**
     * Values posted to uiState. startPreview acts only while it holds uiDone.
     */
    val uiLoading = 1
    val uiError = 2
    val uiProgress = 4
    val uiWait = 6
    val uiDone = 7
    val loggedIn: MutableLiveData<Boolean>
    /**
     * Read by startPreview. Each failure branch in handleFetching sets it to null, so the preview
     * cannot open on media from an earlier request after a failed fetch.
     */
    private val mediaBean: MutableLiveData<MediaBean?>
    val uiState: MutableLiveData<Int>
    val progressLiveData: MutableLiveData<Int>
    /**
     * Set together with mediaBean on a cache hit or when media is ready, but this class never
     * clears it on errors.
     */
    val currentMedia: MutableLiveData<MediaBean?>
    val challenge: MutableLiveData<Boolean>
    val savedPath: MutableLiveData<String?>
    val message: MutableLiveData<Int?>
    /**
     * Holds URLs that arrived while a fetch or download was running, in arrival order and without
     * duplicates. handleDownloading takes the first one after a download completes.
     */
    private val pendingUrls: LinkedList<String>
    val event: MutableLiveData<Int>
    val eventLogin = 1
    val eventRetry = 2
    private val eventFailure = 3
    /**
     * Built in init around downloadListener, so every task started through it reports back to that
     * listener.
     */
    private val downloadQueue: FileDownloadQueueSet
    /**
     * Returns true and moves the UI straight to done when the shortcode is cached. The saved path
     * is built from the first image URL only. A cached entry must therefore have a non-null bean
     * with at least one image, or the !! or the index throws.
     */
    private fun tryLoadCache(url: String): Boolean {
        val shortcode = InstaHelper.parseShortcode(url)
        if (DataRepository.Instance.get().hasCached(shortcode)) {
            val cached = DataRepository.Instance.get().getCached(shortcode)
            currentMedia.setValue(cached)
            mediaBean.setValue(cached)
            uiState.setValue(uiDone)
            savedPath.setValue(InstaHelper.getSaveDir() + File.separator + InstaHelper.getFileName(cached!!.getImgs()[0]))
            message.setValue(R.string.message_media_retreived)
            return true
        }
        return false
    }

    /**
     * Fetches the post page with the stored cookie and turns the outcome into exactly one
     * handleAction call. A normal post gives actionMediaReady with the bean, a story gives
     * actionResponse with a StoryBean, and anything else gives actionResponse with a status code.
     * The !! throws before any request is made if InstaHelper has no cookie.
     */
    private fun fetchMedia(url: String) {
        val cookie = InstaHelper.getCookie()!!
        InstaHelper.log("getcookie")
        DataRepository.Instance.get().getApi().fetchPage(cookie, url).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val body = response.body()
                // Retrofit returns a null body for a non-2xx response, so s is null there and the
                // HTTP code branches below choose the error.
                val s: String? = body?.string()
                if (s != null) {
                    try {
                        val bean: MediaBean? = InstaHelper.parseMedia(s)
                        // A null bean from parseMedia is reported as codeGenericError. Beans that
                        // did parse are dispatched by their status.
                        if (bean != null) {
                            if (bean.getStatus() == bean.statusNotFound()) {
                                handleAction(actionResponse, codeNotFound)
                            } else if (bean.getStatus() == bean.statusRateLimited()) {
                                handleAction(actionResponse, codeRateLimited)
                            } else if (bean.getStatus() == bean.statusChallenge()) {
                                handleAction(actionResponse, codeChallenge)
                            } else if (bean.getStatus() == bean.statusStory()) {
                                val storyBean = StoryBean()
                                storyBean.setReelId(bean.getReelId())
                                storyBean.setUrl(url)
                                storyBean.setHighlightId(bean.getHighlightId())
                                handleAction(actionResponse, storyBean)
                            } else {
                                handleAction(actionMediaReady, bean)
                            }
                        } else {
                            handleAction(actionResponse, codeGenericError)
                        }
                    } catch (e: Exception) {
                        handleAction(actionResponse, codeNetworkError)
                    }
                } else if (response.code() == 429) {
                    InstaHelper.log("429!!!!!")
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ins_error")
                    val appContext = MyApplication.getContext()!!
                    FirebaseAnalytics.getInstance(appContext)
                        .logEvent("wait", bundle)
                    if (TextUtils.isEmpty(InstaHelper.getCookie())) {
                        handleAction(actionResponse, codeRateLimited)
                    } else {
                        handleAction(actionResponse, codeNetworkError)
                    }
                } else {
                    handleAction(actionResponse, codeGenericError)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                t.printStackTrace()
                handleAction(actionResponse, codeNetworkError)
            }
        })
    }

    /**
     * Resolves a story or highlight link to one media URL. It requests the whole reel and picks
     * the first item whose id contains the id parsed from the link. A video item uses its first
     * video_versions entry, and any other item uses its first image candidate. No match is
     * reported as codeGenericError, and any JSON failure or null value as codeNetworkError.
     */
    private fun loadStoryFromInstagram(reelId: String?, storyUrl: String, hightlightId: String?) {
        InstaHelper.log("loadStoryFromInstagram:  " + storyUrl)
        val storymediaId = extractMediaId(storyUrl)
        // a highlight id selects the highlight reel, otherwise the user's story reel is requested
        var getstory = ""
        // "%3A" is the URL-encoded colon, so this asks for the reel id "highlight:" plus the
        // highlight id. That is the same key read back from the response below.
        val gethighlight =
            "https://i.instagram.com/api/v1/feed/reels_media/?reel_ids=highlight%3A" + hightlightId
        val getstoryurl =
            "https://i.instagram.com/api/v1/feed/reels_media/?reel_ids=" + reelId
        getstory = if (!TextUtils.isEmpty(hightlightId)) gethighlight else getstoryurl
        InstaHelper.log("getstory:  " + getstory)
        DataRepository.Instance.get().getApi()
            .fetchReels(
                InstaHelper.getCookie()!!,
                "Mozilla/5.0 (Linux; Android 9; SM-A102U Build/PPR1.180610.011; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/74.0.3729.136 Mobile Safari/537.36 Instagram 155.0.0.37.107 Android (28/9; 320dpi; 720x1468; samsung; SM-A102U; a10e; exynos7885; en_US; 239490550)",
                getstory
            )
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    try {
                        val container = response.body()?.string()
                        val root = JSONObject(container)
                        var reelObject = root.optJSONObject("reels")
                        val highlight = reelObject.optJSONObject("highlight:" + hightlightId)
                        val user = reelObject.optJSONObject(reelId.toString())
                        // The highlight key is tried first. When hightlightId is null the key
                        // "highlight:null" is absent, so the user reel keyed by reelId is used.
                        reelObject =  highlight ?: user
                        val username = reelObject.optJSONObject("user").optString("username")
                        val profilePic =
                            reelObject.optJSONObject("user").optString("profile_pic_url")
                        val items = reelObject.optJSONArray("items")
                        val size = items.length() - 1
                        var mediaUrl = ""
                        var i = 0
                        while (i <= size) {
                            val obj = items.optJSONObject(i)
                            val id = obj.optString("id")
                            InstaHelper.log("tempid $id   $storymediaId")
                            // If extractMediaId found nothing it returns "", and every string
                            // contains "", so the first item of the reel is chosen.
                            if (id.contains(storymediaId)) {
                                if (obj.optJSONArray("video_versions") != null) {
                                    mediaUrl =
                                        obj.optJSONArray("video_versions").getJSONObject(0).getString("url")
                                    break
                                } else {
                                    mediaUrl =
                                        obj.getJSONObject("image_versions2").getJSONArray("candidates")
                                            .getJSONObject(0).getString("url")
                                    break
                                }
                            }
                            i++
                        }
                        if (!TextUtils.isEmpty(mediaUrl)) {
                            val bean = MediaBean()
                            // post becomes the part of the link after instagram.com/, which
                            // startPreview later passes to PreviewActivity.
                            bean.setPost(extractUsername(storyUrl))
                            InstaHelper.log("  bean.post = " + bean.getPost())
                            bean.setUsername(username)
                            bean.setCaption("")
                            bean.setProfilePic(profilePic)
                            // Converts currentTimeMillis from milliseconds to seconds.
                            bean.setTimestamp(System.currentTimeMillis() / 1000)
                            bean.setMediaUrl(mediaUrl)
                            InstaHelper.log("media "+mediaUrl)
                            InstaHelper.log("post "+bean.getPost())
                            handleAction(actionMediaReady, bean)
                        } else {
                            handleAction(
                                actionResponse,
                                codeGenericError
                            )
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                        handleAction(actionResponse, codeNetworkError)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    t.printStackTrace()
                    handleAction(actionResponse, codeNetworkError)
                }
            })
    }


    /**
     * Entered after a download task error. A new URL is handled the same way as in idle, starting
     * again from the cache check.
     */
    private fun handleRequesting(action: Int, data: Any?) {
        if (action == actionUrl) {
            val url = data as String
            if (tryLoadCache(url)) {
                setState(stateCached)
            } else {
                setState(stateFetching)
                uiState.setValue(uiLoading)
                fetchMedia(url)
            }
        }
    }

    /**
     * The state after a cache hit or a finished download. A new URL starts a fresh lookup, the
     * same as in idle.
     */
    private fun handleCached(action: Int, data: Any?) {
        if (action == actionUrl) {
            val url = data as String
            if (tryLoadCache(url)) {
                setState(stateCached)
            } else {
                setState(stateFetching)
                uiState.setValue(uiLoading)
                fetchMedia(url)
            }
        }
    }

    /**
     * While files download, new URLs are only queued. A task error switches to stateRequesting and
     * shows the wait UI. Completion of the last task caches the bean, shows 100 and then replays
     * the oldest queued URL.
     */
    private fun handleDownloading(action: Int, data: Any?) {
        if (action == actionUrl) {
            val url = data as String
            enqueueUrl(url)
        } else if (action == actionQueued) {
            uiState.setValue(uiWait)
            setState(stateRequesting)
        } else if (action == actionComplete) {
            // The state is set to cached before the queued URL is replayed. handleAction then
            // routes that URL to handleCached, which starts it instead of queuing it again.
            setState(stateCached)
            val bean = data as MediaBean
            DataRepository.Instance.get().cache(bean)
            uiState.setValue(uiDone)
            progressLiveData.setValue(100)
            InstaHelper.reset()
            if (!pendingUrls.isEmpty()) {
                val url: String = pendingUrls.removeFirst()
                // Only one URL is taken here. The rest wait for the next completed download.
                handleAction(actionUrl, url)
            }
        }
    }

    private fun handleIdle(action: Int, data: Any?) {
        if (action == actionUrl) {
            val url = data as String
            if (tryLoadCache(url)) {
                setState(stateCached)
            } else {
                setState(stateFetching)
                uiState.setValue(uiLoading)
                fetchMedia(url)
            }
        }
    }

    /**
     * Handles the outcome of fetchMedia and loadStoryFromInstagram while a fetch is in flight.
     * URLs arriving meanwhile are queued.
     */
    private fun handleFetching(action: Int, data: Any?) {
        if (action == actionUrl) {
            val url = data as String
            enqueueUrl(url)
        } else if (action == actionMediaReady) {
            val ref: MediaBean = data as MediaBean
            mediaBean.setValue(ref)
            currentMedia.setValue(ref)
            uiState.setValue(uiProgress)
            // Switches to downloading before the tasks start, so listener callbacks for them reach
            // handleDownloading.
            setState(stateDownloading)
            startDownloadTasks(ref)
        } else if (action == actionResponse) {
            if (data != null) {
                if (data is StoryBean) {
                    // An expired story or a missing cookie asks the UI to log in and returns to
                    // idle, but only the expired case clears cookies. Otherwise the state stays
                    // fetching while the reels request runs.
                    if (data.isExpired()) {
                        mediaBean.setValue(null)
                        event.setValue(eventLogin)
                        InstaHelper.clearCookies()
                        setState(stateIdle)
                    } else if (TextUtils.isEmpty(InstaHelper.getCookie())) {
                        mediaBean.setValue(null)
                        event.setValue(eventLogin)
                        setState(stateIdle)
                    } else {
                        loadStoryFromInstagram(
                            data.getReelId(),
                            data.getUrl(),
                            data.getHighlightId()
                        )
                    }
                } else if (data is Int) {
                    val status: Int = data as Int
                    if (status == codeNetworkError) {
                        //network error
                        uiState.setValue(uiError)
                        message.setValue(R.string.toast_network_err)
                        mediaBean.setValue(null)
                    } else if (status == codeGenericError) {
                        uiState.setValue(uiError)
                        message.setValue(R.string.msg_private_media)
                        mediaBean.setValue(null)
                    } else if (status == codeChallenge) {
                        uiState.setValue(uiError)
                        message.setValue(R.string.message_challenge)
                        challenge.setValue(true)
                        mediaBean.setValue(null)
                    } else if (status == codeNotFound) {
                        InstaHelper.clearCookies()
                        event.setValue(eventRetry)
                        mediaBean.setValue(null)
                        setState(stateIdle)
                    } else if (status == codeRateLimited) {
                        InstaHelper.clearCookies()
                        event.setValue(eventFailure)
                        mediaBean.setValue(null)
                        setState(stateIdle)
                    }
                    // Every Int status ends in idle, including the branches above that do not set
                    // it themselves. The next URL is therefore handled by handleIdle.
                    setState(stateIdle)
                }
            }
        }
    }

    private fun handleWaiting(action: Int, data: Any?) {}
    private fun setState(state: Int) {
        this.state = state
    }

    /**
     * Turns each image URL into a task that saves under the save directory. Each task is tagged
     * with its index, the URL count, its path and the bean, so the listener can compute overall
     * progress and spot the last file. setAutoRetryTimes(1) retries a failed task once before
     * error reaches the listener, and the tasks run one at a time.
     */
    private fun startDownloadTasks(bean: MediaBean) {
        val urls: ArrayList<String>? = bean.getImgs()
        val targets = ArrayList<BaseDownloadTask>()
        if (urls != null) {
            var i = 0
            val len = urls.size
            while (i < len) {
                val path: String =
                    InstaHelper.getSaveDir() + File.separator + InstaHelper.getFileName(
                        urls.get(
                            i
                        )
                    )

                InstaHelper.log(path)
                val task: BaseDownloadTask = FileDownloader.getImpl().create(urls.get(i))
                task.setPath(path)
                val tag = DownloadListener.DownloadTag(i, urls.size, path, bean)
                task.setTag(tag)
                targets.add(task)
                i++
            }
        }
        downloadQueue.setAutoRetryTimes(1)
        downloadQueue.downloadSequentially(targets)
        downloadQueue.start()
    }

    private fun enqueueUrl(url: String) {
        // The queued message is shown even when the URL is already pending, in which case it is
        // dropped without notice.
        message.setValue(R.string.message_add_download_queue)
        if (!pendingUrls.contains(url)) {
            pendingUrls.addLast(url)
        }
    }

    // each file gets an equal share of 100; the current file's progress fills its share
    private fun computeProgress(total: Int, index: Int, sofar: Int, taskTotal: Int): Int {
        // Example with 3 files, halfway through the second (index 1, 50 of 100): chunk is 33.33,
        // base is 1 × 33 = 33, and 33 + 0.5 × 33.33 truncates to 49. Because base uses the
        // truncated chunk, the last file peaks at 99, and handleDownloading then sets 100.
        val chunk = 100.0 / total.toDouble()
        val base = index * chunk.toInt()
        val progress = base + sofar.toDouble() / taskTotal.toDouble() * chunk
        return progress.toInt()
    }

    // routes an action to the handler of the current state
    private fun handleAction(action: Int, data: Any?) {
        if (state == stateIdle) {
            handleIdle(action, data)
        } else if (state == stateFetching) {
            handleFetching(action, data)
        } else if (state == stateWaiting) {
            handleWaiting(action, data)
        } else if (state == stateDownloading) {
            handleDownloading(action, data)
        } else if (state == stateRequesting) {
            handleRequesting(action, data)
        } else if (state == stateCached) {
            handleCached(action, data)
        }
    }

    /**
     * First looks for a story_media_id value of the form digits_digits, so "story_media_id=12_34"
     * gives "12_34". Failing that, it takes the digits just before "/?", so "/567/?" gives "567".
     * Returns "" when neither matches.
     */
    fun extractMediaId(url: String): String {
        val pattern = Pattern.compile("story_media_id=(\\d*_\\d*)")
        val matcher = pattern.matcher(url)
        if (matcher.find()) {
            val id: String = matcher.group(1)
            InstaHelper.log("story_media_id  $id")
            return id
        }

        InstaHelper.log("getMediaID url  $url")
        val pattern2 = Pattern.compile("/(\\d*)/\\?")
        val matcher2: Matcher = pattern2.matcher(url)
        if (matcher2.find()) {
            val id: String = matcher2.group(1)
            InstaHelper.log("getMediaID  is$id")
            return id
        }
        return ""
    }


    fun extractUsername(shortcodeURL: String): String {
        var shortcodeURL = shortcodeURL
        if(!shortcodeURL.startsWith("https://")){
            shortcodeURL = "https://www.instagram.com/"+ shortcodeURL
        }
        val pattern = Pattern.compile("instagram.com/(.*)")
        val matcher = pattern.matcher(shortcodeURL)
        if (matcher.find()) {
            val id: String = matcher.group(1)
            return id
        }
        return ""
    }


    fun reset() {}

    /**
     * Entry point for the UI. extractUrl picks the link out of the given text. An empty result
     * shows the invalid-URL message and leaves the state unchanged.
     */
    fun submitUrl(url: String) {
        val safeUrl = InstaHelper.extractUrl(url)
        if (!TextUtils.isEmpty(safeUrl)) {
            handleAction(actionUrl, safeUrl)
        } else {
            message.setValue(R.string.message_invalid_url)
        }
    }

    fun openPreview(fragment: Fragment) {
        startPreview(
            fragment
        )
    }

    /**
     * Opens the preview only when uiState.value is uiDone and mediaBean.value is non-null, passing the
     * post under "post".
     */
    fun startPreview(fragment: Fragment) {
        if (uiState.value != null && uiState.value == uiDone) {
            if (mediaBean.value != null) {
                val media: MediaBean? = mediaBean.value
                val intent = Intent(
                    fragment.activity,
                    PreviewActivity::class.java
                )
                val bundle = Bundle()
                bundle.putString("post", media?.getPost())
                intent.putExtras(bundle)
                fragment.activity?.startActivity(intent)
            }
        }
    }

    /**
     * Declared above init because property initializers run in textual order, and init hands this
     * listener to FileDownloadQueueSet.
     */
    private val downloadListener: DownloadListener = object : DownloadListener() {
        override fun completed(task: BaseDownloadTask?) {
            super.completed(task)
            val tag: DownloadListener.DownloadTag = task?.tag as DownloadListener.DownloadTag
            InstaHelper.scanFile(task!!.path)
            // Each finished file overwrites savedPath, so after the last one it holds the last
            // file's path. Only the last task triggers actionComplete, with the bean carried in
            // its tag.
            if (tag.hasPath()) savedPath.setValue(tag.getPath())
            if (tag.isLast()) handleAction(
                actionComplete, tag.getBean()!!
            )
        }

        override fun error(task: BaseDownloadTask?, e: Throwable?) {
            super.error(task, e)
            InstaHelper.log(e.toString())
            // The failed task is passed as data, but handleDownloading uses only the action, which
            // moves to stateRequesting with the wait UI.
            handleAction(actionQueued, task!!)
        }

        override fun progress(task: BaseDownloadTask?, soFar: Int, total: Int) {
            super.progress(task, soFar, total)
            // The tag set in startDownloadTasks supplies the file count and index, which
            // computeProgress combines with this task's bytes to report progress across all files.
            val tag: DownloadListener.DownloadTag = task?.tag as DownloadListener.DownloadTag
            val progress =
                computeProgress(tag.getTotal(), tag.getIndex(), soFar, total)
            InstaHelper.log(
                "progress " + progress + "  " + soFar + ",  " + total
            )
            progressLiveData.setValue(progress)
        }
    }

    fun release() {}

    companion object {
        var pendingUrl: String? = ""
    }

    init {
        loggedIn = DataRepository.Instance.get().getLoggedIn()
        mediaBean = MutableLiveData<MediaBean?>()
        uiState = MutableLiveData<Int>()
        progressLiveData = MutableLiveData<Int>()
        currentMedia = MutableLiveData()
        challenge = MutableLiveData<Boolean>()
        savedPath = MutableLiveData<String?>()
        message = MutableLiveData<Int?>()
        pendingUrls = LinkedList<String>()
        event = MutableLiveData<Int>()
        downloadQueue = FileDownloadQueueSet(downloadListener)
    }
}
