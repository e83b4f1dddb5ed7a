/*
 * Connects the download page to DownloadViewModel. The Download button and a link arriving through
 * MainActivity both go to submitUrl, and each LiveData the model exposes drives one view. uiState
 * picks the status text and enables Preview only when the download is done. event opens the login
 * screen, a retry dialog or a rate-limit toast.
 */
package com.download.insta.save.viewmodel

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.download.insta.save.MainActivity
import com.download.insta.save.R
import com.download.insta.save.login.LoginActivity

/**
 * The pager's first page: hands a link to DownloadViewModel and shows what it publishes.
 */
class DownloadFragment : Fragment(R.layout.fragment_download) {
    private lateinit var viewModel: DownloadViewModel
    private lateinit var urlInput: EditText

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The model is scoped to this fragment, so it survives configuration changes but not the
        // fragment itself.
        viewModel = ViewModelProvider(this).get(DownloadViewModel::class.java)
        urlInput = view.findViewById(R.id.url_input)
        val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
        val statusText = view.findViewById<TextView>(R.id.status_text)
        val mediaText = view.findViewById<TextView>(R.id.media_text)
        val pathText = view.findViewById<TextView>(R.id.path_text)
        val previewBtn = view.findViewById<Button>(R.id.preview_btn)
        view.findViewById<Button>(R.id.download_btn).setOnClickListener { viewModel.submitUrl(urlInput.text.toString()) }
        previewBtn.setOnClickListener { viewModel.openPreview(this) }

        // The state is compared with the model's constants in order, and any other value, uiDone
        // included, shows the done text. Observers bound to viewLifecycleOwner stop when the view
        // is destroyed.
        viewModel.uiState.observe(viewLifecycleOwner) { state ->
            statusText.setText(when (state) {
                viewModel.uiLoading -> R.string.status_loading
                viewModel.uiError -> R.string.status_error
                viewModel.uiProgress -> R.string.status_downloading
                viewModel.uiWait -> R.string.status_wait
                else -> R.string.status_done
            })
            previewBtn.isEnabled = state == viewModel.uiDone
            // Only a done state turns the activity's badge on, and nothing in this fragment turns
            // it off.
            if (state == viewModel.uiDone) (activity as MainActivity).setBadgeVisible(true)
        }
        viewModel.progressLiveData.observe(viewLifecycleOwner) { progressBar.progress = it }
        // Null messages are skipped.
        viewModel.message.observe(viewLifecycleOwner) { if (it != null) toast(it) }
        viewModel.savedPath.observe(viewLifecycleOwner) { pathText.text = getString(R.string.saved_to, it) }
        viewModel.currentMedia.observe(viewLifecycleOwner) { mediaText.text = it?.getUsername() + "\n" + it?.getCaption() }
        // While the value is true, this overwrites whatever status text uiState set last.
        viewModel.challenge.observe(viewLifecycleOwner) { if (it) statusText.setText(R.string.message_challenge) }
        // Any event other than login or retry shows the rate-limit toast.
        viewModel.event.observe(viewLifecycleOwner) { event ->
            when (event) {
                viewModel.eventLogin -> startActivity(Intent(context, LoginActivity::class.java))
                // A retry resubmits whatever the input field holds now, not necessarily the link
                // that failed.
                viewModel.eventRetry -> AlertDialog.Builder(requireContext())
                    .setMessage(R.string.message_retry)
                    .setPositiveButton(R.string.retry) { _, _ -> viewModel.submitUrl(urlInput.text.toString()) }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
                else -> toast(R.string.message_rate_limited)
            }
        }
    }

    /**
     * Takes the link that MainActivity got from its intent, once.
     */
    override fun onResume() {
        super.onResume()
        val main = activity as MainActivity
        // Returns early when no link is waiting. Clearing urlStr before submitting keeps a later
        // resume from submitting the same link again.
        val url = main.urlStr ?: return
        main.urlStr = null
        // Any pager page can be showing when the link arrives, so the pager is moved back to the
        // first page before the link is submitted.
        main.resetPagerToFirstPage()
        urlInput.setText(url)
        viewModel.submitUrl(url)
    }

    /**
     * Takes a string resource id, not text.
     */
    private fun toast(text: Int) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
