package com.download.insta.save.viewmodel

import android.text.TextUtils
import com.download.insta.common.InstaHelper
import com.download.insta.save.data.MediaBean
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener

/**
 * Logs FileDownloader's callbacks; DownloadViewModel overrides those that it acts on.
 */
open class DownloadListener : FileDownloadListener() {

    /**
     * Carried by each task: its place among the post's files, where it is saved, and the post.
     */
    class DownloadTag(private val index: Int, private val total: Int, private val path: String?, private val bean: MediaBean?) {
        fun hasPath() = !TextUtils.isEmpty(path)
        fun getPath() = path
        fun isLast() = index == total - 1
        fun getBean() = bean
        fun getTotal() = total
        fun getIndex() = index
    }

    override fun pending(task: BaseDownloadTask?, soFar: Int, total: Int) {}

    override fun progress(task: BaseDownloadTask?, soFar: Int, total: Int) {}

    override fun completed(task: BaseDownloadTask?) {
        InstaHelper.log("completed " + task?.path)
    }

    override fun paused(task: BaseDownloadTask?, soFar: Int, total: Int) {}

    override fun error(task: BaseDownloadTask?, e: Throwable?) {
        InstaHelper.log("error " + task?.url)
    }

    override fun warn(task: BaseDownloadTask?) {}
}
