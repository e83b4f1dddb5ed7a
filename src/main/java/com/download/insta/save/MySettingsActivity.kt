/*
 * Shows the settings screen: an activity with an up arrow whose R.id.main_prefs container gets a
 * new SettingsFragment through a committed transaction. Because replace runs on every onCreate, a
 * recreated activity swaps in a fresh fragment.
 */
package com.download.insta.save

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * 设置主界面
 */
class MySettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_settings)
        setTitle(R.string.settings)
        var actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.main_prefs, SettingsFragment())
        transaction.commit()
    }
}
