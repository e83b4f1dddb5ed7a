/*
 * Keeps one lazily built DataRepository. Its Retrofit client rewrites instagram.com requests to a
 * configured base address and posts callbacks to the main thread. The history is one file per
 * post, written by cache and deleted by remove. Both then republish the whole list by reading
 * every file again, most recently modified first. loggedIn starts from the cookie when the
 * repository is created, and LoginActivity and clearCookies later set it.
 */
package com.download.insta.save.data.repository

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.download.insta.common.InstaHelper
import com.download.insta.save.MyApplication
import com.download.insta.save.data.MediaBean
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url

/**
 * Instagram's pages on Retrofit, the login state, and the history of downloaded posts: one
 * serialized MediaBean a post, under its cache key in the app's files folder.
 */
class DataRepository private constructor() {

    interface Api {
        @GET
        fun fetchPage(@Header("Cookie") cookie: String, @Url url: String): Call<ResponseBody>

        @GET
        fun fetchReels(@Header("Cookie") cookie: String, @Header("User-Agent") userAgent: String, @Url url: String): Call<ResponseBody>
    }

    /**
     * The lazy delegate creates the single repository on the first get() and is synchronized by
     * default.
     */
    object Instance {
        private val repository by lazy { DataRepository() }

        fun get() = repository
    }

    /**
     * Every request first passes through redirect(). Posting callbacks to the main looper lets
     * callers set LiveData values directly in them.
     */
    private val api = Retrofit.Builder()
        .baseUrl("https://www.instagram.com/")
        .client(OkHttpClient.Builder().addInterceptor { chain -> chain.proceed(redirect(chain.request())) }.build())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(Api::class.java)
    /**
     * This is read once, when the repository is created. Later changes come from setValue calls.
     */
    private val loggedIn = MutableLiveData(InstaHelper.isLoggedIn())
    private val history = MutableLiveData<List<MediaBean>>()

    fun getApi(): Api = api

    fun getLoggedIn() = loggedIn

    /**
     * Sends an instagram.com request to the base address in the setting KEY_BASE_URL, when it is set.
     */
    private fun redirect(request: Request): Request {
        // The preference is read on each request, so changing it takes effect without rebuilding
        // the client.
        val base = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getString(KEY_BASE_URL, null)
        val url = request.url()
        if (base.isNullOrEmpty() || !url.host().endsWith("instagram.com")) return request
        val to = HttpUrl.get(base)
        return request.newBuilder().url(url.newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build()).build()
    }

    /**
     * mkdirs runs on every call, so the folder exists before any read, write or listing.
     */
    private fun dir() = File(MyApplication.getContext()!!.filesDir, "history").apply { mkdirs() }

    private fun file(shortcode: String) = File(dir(), shortcode)

    /**
     * A file that does not hold a MediaBean makes the cast throw.
     */
    private fun read(file: File) = ObjectInputStream(FileInputStream(file)).use { it.readObject() as MediaBean }

    fun hasCached(shortcode: String) = file(shortcode).exists()

    fun getCached(shortcode: String) = read(file(shortcode))

    fun cache(bean: MediaBean) {
        // The file name is parseShortcode of the stored post id. Because a key passes through
        // unchanged, post "AAA" is written to history/AAA, the same file that hasCached("AAA")
        // checks. A bean without a post throws here.
        ObjectOutputStream(FileOutputStream(file(InstaHelper.parseShortcode(bean.getPost()!!)))).use { it.writeObject(bean) }
        publishHistory()
    }

    /**
     * Drops the post from the history and deletes its saved files.
     */
    fun remove(bean: MediaBean) {
        for (url in bean.getImgs()) {
            // Each saved file is found by its URL's last path segment under the save folder. A
            // file that is already gone just makes delete return false.
            File(InstaHelper.getSaveDir(), InstaHelper.getFileName(url)).delete()
        }
        file(InstaHelper.parseShortcode(bean.getPost()!!)).delete()
        publishHistory()
    }

    /**
     * The kept posts, newest first, published again whenever one is cached or removed.
     */
    fun getHistory(): LiveData<List<MediaBean>> {
        // It publishes before returning, so a new observer gets a current list even if nothing was
        // cached since.
        publishHistory()
        return history
    }

    private fun publishHistory() {
        // Every file is read on the calling thread, and setValue needs the main thread. Ordering
        // by lastModified moves a re-cached post to the top.
        history.setValue(dir().listFiles()!!.sortedByDescending { it.lastModified() }.map { read(it) })
    }

    companion object {
        /**
         * redirect() reads this key, and AppHost sets it to the mock server's address.
         */
        const val KEY_BASE_URL = "instagram_base_url"
    }
}
