package com.download.insta.save.help

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.download.insta.save.R

/**
 * The FAQ: how to copy a post's link, download it, and where the files go.
 */
class HelpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        setTitle(R.string.faq)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
}
