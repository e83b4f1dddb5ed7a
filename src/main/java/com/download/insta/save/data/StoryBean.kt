package com.download.insta.save.data

import android.text.TextUtils

/**
 * A story or highlight link and the reel that its page named.
 */
class StoryBean {
    private var url = ""
    private var reelId: String? = null
    private var highlightId: String? = null

    fun getUrl() = url
    fun setUrl(url: String) { this.url = url }
    fun getReelId() = reelId
    fun setReelId(reelId: String?) { this.reelId = reelId }
    fun getHighlightId() = highlightId
    fun setHighlightId(highlightId: String?) { this.highlightId = highlightId }

    /**
     * A story page names its reel only to a valid session.
     */
    fun isExpired() = TextUtils.isEmpty(reelId) && TextUtils.isEmpty(highlightId)
}
