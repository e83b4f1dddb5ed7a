package com.download.insta.save.login

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.download.insta.common.InstaHelper
import com.download.insta.save.R
import com.download.insta.save.data.repository.DataRepository

/**
 * Instagram's own login page in a WebView. Once its cookies hold a session, the user counts as
 * logged in and the screen closes.
 */
class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.login)
        val webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                if (InstaHelper.isLoggedIn()) {
                    DataRepository.Instance.get().getLoggedIn().setValue(true)
                    finish()
                }
            }
        }
        webView.loadUrl("https://www.instagram.com/accounts/login/")
    }
}
