/*
 * Drives MainActivity's navigation drawer and feedback menu item under Robolectric and checks what
 * each one starts or shows. The tap helper opens the drawer, selects an item through the
 * activity's own listener, lets AppHost.settle run pending work, checks that the drawer closed,
 * and pops the next intent the application started. Each drawer check therefore consumes exactly
 * one started intent, in order. The FAQ and Settings intents are then fed to Robolectric to build
 * HelpActivity and MySettingsActivity, whose screens are inspected in turn. The feedback test
 * shows a toast until a handler for the mailto intent is registered.
 */
package com.download.insta.save

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.CookieManager
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.download.insta.common.InstaHelper
import com.download.insta.save.help.HelpActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    /**
     * JUnit 4 makes a new instance of the class for each test method, so every test gets its own
     * freshly launched activity.
     */
    private val activity = AppHost.launch().get()

    /** Taps the drawer item and gives what it started; the drawer closes after. */
    private fun tap(id: Int): Intent? {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Opening without animation makes the drawer open at once, so the closed-drawer check
        // below proves that selecting the item closed it.
        drawer.openDrawer(GravityCompat.START, false)
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(id))
        AppHost.settle(activity)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // nextStartedActivity removes the intent it returns and gives null when nothing was
        // started, which the send item relies on.
        return shadowOf(AppHost.app).nextStartedActivity
    }

    @Test
    fun drawerItemsGiveTheirResults() {
        assertEquals("market://search?q=pub:Example+Apps+Studio", tap(R.id.nav_more)!!.dataString)
        // The share item starts a chooser, so the real send intent is read from the chooser's
        // EXTRA_INTENT and must end with the app's store path.
        val share = tap(R.id.nav_share)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=com.download.insta.save"))
        // The send item is tapped twice, once for each button; it starts nothing itself and only
        // shows a prompt, which either button must dismiss.
        for (button in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
            assertNull(tap(R.id.nav_send))
            val prompt = ShadowDialog.getLatestDialog() as AlertDialog
            prompt.getButton(button).performClick()
            AppHost.settle(activity)
            assertFalse(prompt.isShowing)
        }

        val help = Robolectric.buildActivity(HelpActivity::class.java, tap(R.id.nav_faq)).setup().get()
        // The FAQ text is expected as the first child of the first view inside HelpActivity's
        // content frame.
        val faq = (help.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as TextView
        assertTrue(faq.text.contains("Copy link"))

        val settings = Robolectric.buildActivity(MySettingsActivity::class.java, tap(R.id.nav_settings)).setup().get()
        val prefs = settings.supportFragmentManager.findFragmentById(R.id.main_prefs) as PreferenceFragmentCompat
        assertEquals(InstaHelper.getSaveDir(), prefs.findPreference<Preference>("save_dir")!!.summary)
        // A session cookie is set first, so the sign-out click happens while a session exists.
        CookieManager.getInstance().setCookie("https://www.instagram.com", "sessionid=s1")
        prefs.findPreference<Preference>("sign_out")!!.performClick()
        assertFalse(InstaHelper.isLoggedIn())
    }

    @Test
    fun feedbackStartsAMailOrToastsWhenNothingTakesIt() {
        // No activity is registered yet for the mailto intent, so feedback falls back to the
        // toast.
        shadowOf(activity).clickMenuItem(R.id.action_feedback)
        assertEquals("No app can do this", ShadowToast.getTextOfLatestToast())
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@example.com"))
        // Registering a resolver for that exact intent lets the second click start the mail intent
        // with its subject.
        shadowOf(activity.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail" } })
        shadowOf(activity).clickMenuItem(R.id.action_feedback)
        assertEquals("Insta Save feedback", shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
