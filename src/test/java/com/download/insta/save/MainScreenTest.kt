/*
 * Exercises MainActivity built directly with Robolectric rather than through AppHost.launch. The
 * init block settles pending work after setup, so every test starts from an idle screen. The tests
 * cover the title, tabs and drawer at start, the dialog after refused storage permissions, and
 * what switching tabs does to the badge and the selection menu items. They also check back
 * handling, which closes the drawer first and then shows an ad dialog whose close button finishes
 * the activity.
 */
package com.download.insta.save

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the activity
     * already exists when idle runs here.
     */
    init {
        idle()
    }

    private fun idle() = AppHost.settle(activity)

    private fun menuVisible(id: Int) = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id).isVisible

    @Test
    fun startShowsTitleTabsAndDrawer() {
        assertEquals("Insta Save", activity.findViewById<Toolbar>(R.id.toolbar).title)
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Download", "History"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START)
        idle()
        // There are five drawer items: more, share, send, FAQ and settings, the same items
        // DrawerTest taps.
        assertEquals(5, activity.findViewById<NavigationView>(R.id.nav_view).menu.size())
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun refusedPermissionShowsDialogThatAsksAgainOrCloses() {
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // At start the activity has asked for both storage permissions, write before read.
        assertEquals(permissions.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Robolectric only records the permission request, so the result is delivered by hand with
        // the activity's request code.
        activity.onRequestPermissionsResult(1001, permissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        val firstRequest = shadowOf(activity).lastRequestedPermission
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // A different request object after the positive button shows that the dialog asked for the
        // permissions again.
        assertNotSame(firstRequest, shadowOf(activity).lastRequestedPermission)

        // One refusal out of two is enough to bring the dialog back.
        activity.onRequestPermissionsResult(1001, permissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // The negative button ends the app instead of asking again.
        assertTrue(activity.isFinishing)

        // The grant is still handled after the activity is finishing and sets permissionGranted.
        activity.onRequestPermissionsResult(1001, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertTrue(activity.permissionGranted)
    }

    @Test
    fun tabsSwitchBadgeAndSelectionItems() {
        // The badge is made visible first, so that hiding it on the History tab can be observed.
        activity.setBadgeVisible(true)
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        assertFalse(activity.badge!!.isVisible)
        // On History only the select-state item shows; delete waits until selection mode is on.
        assertTrue(menuVisible(R.id.action_entry_select_state))
        assertFalse(menuVisible(R.id.action_delete))

        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.select()
        // Returning to Download hides all four selection items.
        for (id in listOf(R.id.action_entry_select_state, R.id.action_select_all_or_unselect, R.id.action_delete, R.id.action_delete_undo)) {
            assertFalse(menuVisible(id))
        }
        assertEquals("Insta Save", activity.title)
    }

    @Test
    fun backClosesDrawerThenShowsAdDialogWhoseCloseFinishes() {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        // The first back only closes the open drawer.
        activity.onBackPressed()
        idle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(activity.isFinishing)

        // With the drawer closed, back shows the dialog with the ad template instead of finishing,
        // and its close button both dismisses the dialog and finishes the activity.
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<View>(R.id.my_template).visibility == View.VISIBLE)
        dialog.findViewById<TextView>(R.id.close_btn).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(activity.isFinishing)
    }
}
