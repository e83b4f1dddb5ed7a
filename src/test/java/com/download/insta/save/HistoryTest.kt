/*
 * Checks the History tab's selection mode and deletion through MainActivity's toolbar menu. Two
 * posts are served by the fake Instagram and submitted, and the test waits for them in the
 * repository cache before switching to the History tab. Selection mode is switched on by a menu
 * item and left by undo or by back. Select-all followed by delete must then empty the list, the
 * repository history and the saved files.
 */
package com.download.insta.save

import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import com.download.insta.common.InstaHelper
import com.download.insta.save.AppHost.submit
import com.download.insta.save.AppHost.waitUntil
import com.download.insta.save.data.repository.DataRepository
import com.google.android.material.tabs.TabLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val instagram = AppHost.Instagram()
    private val activity = AppHost.launch().get()

    private fun click(id: Int) = shadowOf(activity).clickMenuItem(id)

    /**
     * The delete item's visibility is used as the sign that selection mode is on.
     */
    private fun selecting() = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_delete).isVisible

    @Test
    fun selectionEndsByUndoOrBackAndDeleteEmptiesHistoryAndFiles() {
        instagram.post("AAA", "a1.jpg", "a2.jpg")
        instagram.post("BBB", "b1.jpg")
        submit(activity, "https://www.instagram.com/p/AAA/")
        submit(activity, "https://www.instagram.com/p/BBB/")
        waitUntil { DataRepository.Instance.get().hasCached("BBB") }
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        val list = activity.historyFragment.listView
        // Rows read "user · code · N files" with the latest submission first: BBB comes before
        // AAA, and AAA counts its two files.
        assertEquals(listOf("user_BBB · BBB · 1 files", "user_AAA · AAA · 2 files"), (0..1).map { list.adapter.getItem(it) })

        click(R.id.action_entry_select_state)
        assertTrue(selecting())
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.choiceMode)
        click(R.id.action_delete_undo)
        assertFalse(selecting())
        assertEquals(ListView.CHOICE_MODE_NONE, list.choiceMode)
        click(R.id.action_entry_select_state)
        // In selection mode, back only leaves the mode; the activity must not finish.
        activity.onBackPressed()
        assertEquals(ListView.CHOICE_MODE_NONE, list.choiceMode)
        assertFalse(activity.isFinishing)

        click(R.id.action_entry_select_state)
        // Select-all checks both rows, giving a checked count of 2.
        click(R.id.action_select_all_or_unselect)
        assertEquals(2, list.checkedItemCount)
        click(R.id.action_delete)
        assertEquals(0, list.adapter.count)
        assertFalse(selecting())
        assertEquals(0, DataRepository.Instance.get().getHistory().value!!.size)
        // a1.jpg disappearing from the save folder shows that delete removes the downloaded files,
        // not just the history rows.
        assertFalse(File(InstaHelper.getSaveDir(), "a1.jpg").exists())
    }
}
