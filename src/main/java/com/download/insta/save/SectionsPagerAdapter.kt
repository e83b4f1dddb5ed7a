package com.download.insta.save

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.download.insta.save.viewmodel.DownloadFragment
import com.download.insta.save.viewmodel.HistoryFragment

/**
 * The main screen's pages: the download page, then the history. Every page resumes with the
 * activity, so the download page takes a shared link whichever tab shows.
 */
class SectionsPagerAdapter(private val context: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {
    var historyFragment: HistoryFragment? = null

    override fun getItem(position: Int): Fragment {
        if (position == 0) return DownloadFragment()
        val fragment = HistoryFragment()
        historyFragment = fragment
        return fragment
    }

    override fun getPageTitle(position: Int): CharSequence =
        context.getString(if (position == 0) R.string.tab_download else R.string.tab_history)

    override fun getCount() = 2
}
