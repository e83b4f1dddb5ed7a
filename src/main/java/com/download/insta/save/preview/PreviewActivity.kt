/*
 * Loads the post named by the "post" extra from the history, decodes its first saved file and
 * fills in the info line.
 */
package com.download.insta.save.preview

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.download.insta.common.InstaHelper
import com.download.insta.save.R
import com.download.insta.save.data.repository.DataRepository
import java.io.File

/**
 * A saved post, from the "post" extra: its first saved image, how many files, username and caption.
 */
class PreviewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The extra may be a link or a bare key, since "AAA" and a /p/AAA/ link both map to
        // history/AAA. A post missing from the history makes getCached throw.
        val bean = DataRepository.Instance.get().getCached(InstaHelper.parseShortcode(intent.getStringExtra("post")!!))
        // This path follows the download naming: the save folder plus the URL's last segment, for
        // example .../InstaSave/a1.jpg.
        val first = InstaHelper.getSaveDir() + File.separator + InstaHelper.getFileName(bean.getImgs()[0])
        // decodeFile returns null for a file it cannot decode or find, which leaves the image
        // empty.
        findViewById<ImageView>(R.id.preview_image).setImageBitmap(BitmapFactory.decodeFile(first))
        findViewById<TextView>(R.id.preview_info).text =
            getString(R.string.preview_info, bean.getImgs().size, bean.getUsername(), bean.getCaption())
    }
}
