/*
 * Landing screen with a rate button and two buttons that both lead on to ActivityStep1. When
 * usingAds is true, onStart shows and loads a native banner and loads an interstitial. Moving on
 * then shows a loading overlay for three seconds before it starts the next activity and shows the
 * interstitial if it has loaded. Without ads the next activity starts at once.
 */
package com.lorveto.furni.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.lorveto.furni.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.NativeExpressAdView
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions
import java.util.Timer
import java.util.TimerTask

class ActivityPreview : AppCompatActivity() {

    override fun onStart() {
        super.onStart()
        if (usingAds) {
            initAds()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)
        // The install-help button and the download button go to the same next screen.
        findViewById<AppCompatButton>(R.id.button_how_to_install).setOnClickListener {
            showNextScreen()
        }
        findViewById<AppCompatButton>(R.id.button_download).setOnClickListener {
            showNextScreen()
        }
        findViewById<AppCompatButton>(R.id.button_rate).setOnClickListener {
            rateApp()
        }
    }

    /**
     * Tries the market: scheme first. If no installed app handles it, it falls back to the store's
     * web page for the same package name.
     */
    private fun rateApp() {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=$packageName"
                    )
                )
            )
        }
    }

    /**
     * Created in initAds. showNextScreen reads it only when usingAds is true, which is also the
     * only case in which initAds runs.
     */
    internal lateinit var mInterstitialAd: InterstitialAd

    /**
     * Runs on every onStart, so each start creates a new interstitial and reloads the banner.
     */
    private fun initAds() {
        findViewById<NativeExpressAdView>(R.id.adView).visibility = View.VISIBLE
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.ad_id_interstitial)
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        findViewById<NativeExpressAdView>(R.id.adView).videoOptions = VideoOptions.Builder()
            .setStartMuted(true)
            .build()

        // Assigned before the listener is set, because onAdLoaded reads it.
        mVideoController = findViewById<NativeExpressAdView>(R.id.adView).videoController
        mVideoController.setVideoLifecycleCallbacks(object : VideoController.VideoLifecycleCallbacks() {
            override fun onVideoEnd() {
                Log.d("MYLOG", "Video playback is finished.")
                super.onVideoEnd()
            }
        })

        findViewById<NativeExpressAdView>(R.id.adView).adListener =
            object : AdListener() {
                override fun onAdLoaded() {
                    if (mVideoController.hasVideoContent())
                        Log.d("MYLOG", "Received an ad that contains a video asset.")
                    else
                        Log.d("MYLOG", "Received an ad that does not contain a video asset.")
                }
            }
        findViewById<NativeExpressAdView>(R.id.adView).loadAd(AdRequest.Builder().build())
    }

    private lateinit var mVideoController: VideoController

    /**
     * Timer runs its task on a background thread, so the UI work is posted through runOnUiThread.
     * The order is: start the next activity, show the interstitial over it if loaded, then hide
     * the overlay.
     */
    private fun showNextScreen() {
        if (usingAds) {
            findViewById<FrameLayout>(R.id.loadingLayout).visibility = View.VISIBLE
            // The task fires after 3000 ms while the loading overlay stays visible.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        startActivity(Intent(this@ActivityPreview, ActivityStep1::class.java))
                        if (mInterstitialAd.isLoaded) {
                            mInterstitialAd.show()
                        }
                        findViewById<FrameLayout>(R.id.loadingLayout).visibility = View.GONE
                    }
                }
            }, 3000)
        } else {
            startActivity(Intent(this, ActivityStep1::class.java))
        }
    }
}
