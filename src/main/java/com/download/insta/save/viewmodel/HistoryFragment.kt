/*
 * Lists the repository's history and lets MainActivity switch it between plain rows and a
 * multiple-choice list for deleting. Each history update or mode change rebuilds the adapter from
 * beans, so row i always shows beans[i]. Deleting goes through DataRepository.remove, whose
 * republish redraws the list.
 */
package com.download.insta.save.viewmodel

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.ListFragment
import com.download.insta.save.MainActivity
import com.download.insta.save.R
import com.download.insta.save.data.MediaBean
import com.download.insta.save.data.repository.DataRepository

/**
 * The pager's second page: the downloaded posts, newest first. MainActivity's action bar items
 * drive its selection.
 */
class HistoryFragment : ListFragment() {
    private var beans: List<MediaBean> = emptyList()
    private var selecting = false

    /**
     * The fragment registers itself with MainActivity here as well as in the adapter, so a
     * fragment the FragmentManager restores without calling getItem can still be reached. A host
     * other than MainActivity makes the cast throw.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as MainActivity).historyFragment = this
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getHistory republishes before returning, so the list fills at once.
        DataRepository.Instance.get().getHistory().observe(viewLifecycleOwner) {
            beans = it
            showList()
        }
    }

    /**
     * A new adapter also clears the checked rows.
     */
    private fun showList() {
        listView.choiceMode = if (selecting) ListView.CHOICE_MODE_MULTIPLE else ListView.CHOICE_MODE_NONE
        val row = if (selecting) android.R.layout.simple_list_item_multiple_choice else android.R.layout.simple_list_item_1
        listAdapter = ArrayAdapter(requireContext(), row, beans.map {
            getString(R.string.history_item, it.getUsername(), it.getPost(), it.getImgs().size)
        })
    }

    fun clickActionBarEntryItem() {
        selecting = true
        showList()
    }

    fun exitSelectState() {
        selecting = false
        showList()
    }

    fun selectAllOrUnselect() {
        // This toggles the checks: if every row is checked, all are unchecked, otherwise all are
        // checked. For example, with 2 of 3 checked, all 3 become checked.
        val all = listView.checkedItemCount == beans.size
        for (i in beans.indices) listView.setItemChecked(i, !all)
    }

    /**
     * Removes the checked posts and their files, then ends selecting through MainActivity, which
     * also resets its menu.
     */
    fun deleteSelected() {
        // The selection is copied before any remove, because each remove republishes the history,
        // which rebuilds the adapter and clears the checks.
        val checked = listView.checkedItemPositions
        val selected = beans.filterIndexed { i, _ -> checked.get(i) }
        for (bean in selected) DataRepository.Instance.get().remove(bean)
        (activity as MainActivity).exitSelectionMode()
    }
}
