/*
 * Builds MainActivity with setup and, when a link is given, waits until the download page leaves
 * its loading status. It then prints the toolbar title, the tab labels, the drawer titles and the
 * visible toolbar items. Finally it draws the window's decor view into a bitmap for the
 * screenshot.
 */
package com.download.insta.save

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README), outside the suite: Robolectric creates MyApplication and launches
 * MainActivity through resume as Android would; this prints what the screen shows and saves
 * target/screenshot.png. -Durl=LINK puts a link into the launch intent's "url" extra.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val intent = Intent(AppHost.app, MainActivity::class.java)
        val url = System.getProperty("url")
        if (url != null) {
            intent.putExtra("url", url)
            AppHost.bindDownloader()
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        AppHost.settle(activity)
        val status = activity.findViewById<TextView>(R.id.status_text)
        // Without a link nothing is loading, so the status is printed as it stands after settling.
        if (url != null) AppHost.waitUntil { status.text != activity.getString(R.string.status_loading) }
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        val drawer = activity.findViewById<NavigationView>(R.id.nav_view).menu
        println("Toolbar: " + toolbar.title)
        println("Tabs: " + (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        println("Drawer: " + (0 until drawer.size()).map { drawer.getItem(it).title })
        // Hidden items are filtered out because the toolbar menu also holds the selection and
        // delete actions, which stay hidden on the Download tab.
        println("Menu: " + (0 until toolbar.menu.size()).map { toolbar.menu.getItem(it) }.filter { it.isVisible }.map { it.title })
        println("Download page: " + status.text)
        val view = activity.window.decorView
        // createBitmap throws for a zero width or height, so this relies on setup having laid out
        // the decor view.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The quality argument is ignored for lossless PNG. The path is relative to the working
        // directory, and opening it throws if the target folder does not exist.
        FileOutputStream("target/screenshot.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }
}
