package com.download.insta.save.data

import java.io.Serializable

/**
 * A post as its page gave it: the status that DownloadViewModel tells apart, and for a post or story
 * item its files, owner and caption. Kept in the history as it was downloaded.
 */
class MediaBean : Serializable {
    private var status = 0
    private var reelId: String? = null
    private var highlightId: String? = null
    private var post: String? = null
    private var username: String? = null
    private var caption: String? = null
    private var profilePic: String? = null
    private var timestamp = 0L
    private val imgs = ArrayList<String>()

    fun statusNotFound() = 1
    fun statusRateLimited() = 2
    fun statusChallenge() = 3
    fun statusStory() = 4

    fun getStatus() = status
    fun setStatus(status: Int) { this.status = status }
    fun getReelId() = reelId
    fun setReelId(reelId: String?) { this.reelId = reelId }
    fun getHighlightId() = highlightId
    fun setHighlightId(highlightId: String?) { this.highlightId = highlightId }
    fun getPost() = post
    fun setPost(post: String?) { this.post = post }
    fun getUsername() = username
    fun setUsername(username: String?) { this.username = username }
    fun getCaption() = caption
    fun setCaption(caption: String?) { this.caption = caption }
    fun setProfilePic(profilePic: String?) { this.profilePic = profilePic }
    fun setTimestamp(timestamp: Long) { this.timestamp = timestamp }

    /**
     * The URLs of the post's photos and videos, in order.
     */
    fun getImgs() = imgs

    /**
     * Makes the URL the bean's one file, as a story item has.
     */
    fun setMediaUrl(url: String) {
        imgs.clear()
        imgs.add(url)
    }
}
