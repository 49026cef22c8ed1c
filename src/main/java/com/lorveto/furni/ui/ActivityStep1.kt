/*
 * onCreate inflates activity_step1 and binds button_next to an explicit intent for
 * ActivityDownloadMod. finish() is never called, so this screen stays below the download screen
 * and Back returns to it.
 */
package com.lorveto.furni.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.lorveto.furni.R

/**
 * Install step between the entry screen and ActivityDownloadMod, which its button opens.
 */
class ActivityStep1 : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_step1)
        findViewById<AppCompatButton>(R.id.button_next).setOnClickListener {
            startActivity(Intent(this, ActivityDownloadMod::class.java))
        }
    }
}
