package com.download.insta.save

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.preference.PreferenceManager
import com.download.insta.save.data.repository.DataRepository
import com.liulishuo.filedownloader.MessageSnapshotGate
import com.liulishuo.filedownloader.message.MessageSnapshotFlow
import com.liulishuo.filedownloader.services.FileDownloadService
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The host's part that Android would do under Robolectric, and a loopback server playing
 * Instagram's part: pages and files by path, anything else 404.
 */
object AppHost {
    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    /** Gives FileDownloader's bind its service, as Android would. */
    fun bindDownloader() {
        val service = FileDownloadService.SeparateProcessService::class.java
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, service),
            Robolectric.buildService(service).create().get().onBind(Intent(app, service)))
        // The service's own process would keep its own message flow; in this one process the app's side takes the messages.
        MessageSnapshotFlow.getImpl().setReceiver(MessageSnapshotGate())
    }

    /** MainActivity started as Android would, storage allowed and FileDownloader's service at hand. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        bindDownloader()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Types the text into the download page and taps Download. */
    fun submit(activity: MainActivity, text: String) {
        activity.findViewById<EditText>(R.id.url_input).setText(text)
        activity.findViewById<Button>(R.id.download_btn).performClick()
    }

    /** Runs the main looper for a second, drawing the window as Android would, so that views' animations move on. */
    fun settle(activity: Activity) = repeat(10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }

    /** Runs the main looper until the condition holds. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertTrue("timed out", condition())
    }

    class Instagram : Dispatcher() {
        val server = MockWebServer()
        val routes = HashMap<String, MockResponse>()

        init {
            server.dispatcher = this
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(DataRepository.KEY_BASE_URL, server.url("/").toString()).commit()
        }

        override fun dispatch(request: RecordedRequest) = routes[request.path.substringBefore("?")] ?: MockResponse().setResponseCode(404)

        fun page(path: String, entryData: String) {
            routes[path] = MockResponse().setBody("<html><script>window._sharedData = {\"entry_data\":$entryData};</script></html>")
        }

        /** A post page whose files are served here, each of the given size. */
        fun post(code: String, vararg files: String, size: Int = 40000) {
            val nodes = files.joinToString(",") { "{\"node\":{\"display_url\":\"${server.url("/f/$it")}\"}}" }
            page("/p/$code/", "{\"PostPage\":[{\"graphql\":{\"shortcode_media\":{\"shortcode\":\"$code\"," +
                "\"owner\":{\"username\":\"user_$code\"},\"edge_media_to_caption\":{\"edges\":[{\"node\":{\"text\":\"caption $code\"}}]}," +
                "\"edge_sidecar_to_children\":{\"edges\":[$nodes]}}}}]}")
            for (file in files) routes["/f/$file"] = MockResponse().setBody(Buffer().write(ByteArray(size)))
        }
    }
}
