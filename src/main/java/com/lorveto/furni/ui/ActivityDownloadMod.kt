/*
 * Lets the user copy the app's bundled asset files into the public Downloads folder, with a
 * rewarded ad in front of the copy when usingAds is true. The download button either shows a
 * confirmation dialog or calls save directly. The dialog's positive button shows the rewarded ad
 * if it has loaded, and otherwise starts a new load. adCallback turns an earned reward into a save
 * once the ad closes, and onRequestPermissionsResult calls save again after write permission is
 * granted. initAds runs from onStart and creates the first mRewardedAd, which the dialog's
 * positive button reads.
 */
package com.lorveto.furni.ui

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.lorveto.furni.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.NativeExpressAdView
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ActivityDownloadMod : AppCompatActivity() {
    /**
     * Built once in onCreate and reused on every press of the download button while ads are on.
     */
    private lateinit var dialog: AlertDialog
    /**
     * Assigned first in initAds. It is replaced through createAndLoadRewardedAd when an ad closes
     * without a reward or when the dialog finds it not yet loaded.
     */
    private lateinit var mRewardedAd: RewardedAd
    /**
     * Set in onUserEarnedReward. Read and cleared when the ad closes to choose between saving and
     * loading another ad.
     */
    private var rewarded: Boolean = false

    /**
     * Creates a rewarded ad for the resource ad unit id and starts an asynchronous load. The
     * returned object is not loaded yet, so callers check isLoaded before showing it. Load results
     * are only logged.
     */
    fun createAndLoadRewardedAd(): RewardedAd {
        val ad = RewardedAd(this, getString(R.string.ad_id_rewarded))
        ad.loadAd(
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onRewardedAdLoaded() {
                    Log.d("TAG", "onRewardedAdLoaded: The rewarded ad is loaded")
                }

                override fun onRewardedAdFailedToLoad(adError: LoadAdError) {
                    Log.d(
                        "TAG",
                        "onRewardedAdFailedToLoad: The rewarded ad is failed to loaded ${adError.responseInfo}"
                    )
                }
            }
        )

        return ad
    }

    /**
     * Links the ad lifecycle to saving. Earning a reward only sets the flag, and the copy runs on
     * close, after the ad is dismissed.
     */
    private val adCallback = object : RewardedAdCallback() {
        override fun onRewardedAdOpened() {
        }

        // Without a reward a fresh ad is loaded, so a later press of the positive button has a new
        // ad to show.
        override fun onRewardedAdClosed() {
            if (rewarded) {
                rewarded = false
                save()
            } else {
                mRewardedAd = createAndLoadRewardedAd()
            }
        }

        override fun onUserEarnedReward(reward: RewardItem) {
            rewarded = true
        }

        // A show failure still saves, so an ad error does not keep the files from the user.
        override fun onRewardedAdFailedToShow(errorCode: Int) {
            save()
        }
    }

    /**
     * Ads are set up on each start rather than once in onCreate, so returning to this screen
     * reloads the banner and replaces mRewardedAd.
     */
    override fun onStart() {
        super.onStart()
        if (usingAds) {
            initAds()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_mod)
        // The dialog cannot be dismissed from outside; it closes only through its buttons. If the
        // ad is not loaded, the positive button starts a new load and the user has to press
        // download again.
        dialog = AlertDialog.Builder(this)
            .setMessage(R.string.rewarded_dialog_message)
            .setNegativeButton(R.string.rewarded_dialog_neg_button) { dialog, _ ->
                dialog.cancel()
            }
            .setPositiveButton(R.string.rewarded_dialog_pos_button) { _, _ ->
                if (mRewardedAd.isLoaded) {
                    mRewardedAd.show(this@ActivityDownloadMod, adCallback)
                } else {
                    Log.d("TAG", "The rewarded ad wasn't loaded yet.")
                    mRewardedAd = createAndLoadRewardedAd()
                }
            }
            .setCancelable(false)
            .create()
        findViewById<AppCompatButton>(R.id.button_back).setOnClickListener {
            // Calls the superclass back handling directly, so the activity finishes as it would
            // with the system back key.
            super.onBackPressed()
        }
        findViewById<AppCompatButton>(R.id.button_download).setOnClickListener {
            if (usingAds) {
                dialog.show()
            } else {
                save()
            }
        }
    }

    /**
     * Assigned in initAds and read later by the banner's onAdLoaded callback.
     */
    private lateinit var mVideoController: VideoController

    /**
     * Shows the banner view, which stays hidden when ads are off, makes its video start muted and
     * logs video events. It then loads the banner and creates and loads the first rewarded ad.
     */
    private fun initAds() {
        findViewById<NativeExpressAdView>(R.id.adView).visibility = View.VISIBLE

        findViewById<NativeExpressAdView>(R.id.adView).videoOptions = VideoOptions.Builder()
            .setStartMuted(true)
            .build()

        // Assigned before the listener is attached and the load begins, because onAdLoaded reads
        // it.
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

        // Built the same way as in createAndLoadRewardedAd, but the callbacks are empty, so a
        // failed load here is silent.
        mRewardedAd = RewardedAd(this, getString(R.string.ad_id_rewarded))
        mRewardedAd.loadAd(
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onRewardedAdLoaded() {
                }

                override fun onRewardedAdFailedToLoad(errorCode: Int) {
                }
            }
        )
    }

    /**
     * If write permission is held, copies each root asset whose name contains a dot into
     * Downloads. Otherwise, on API 23 and above, it asks for the permission, and the copy resumes
     * in onRequestPermissionsResult. Below API 23 without the permission nothing happens.
     */
    private fun save() {
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // Only asset entries with an extension are files to copy
            var assetFileNames: List<String>? = null
            try {
                // assets.list("") lists the asset root. For example, "a.b.zip" splits into 3 parts
                // and is kept, while a folder name like "sounds" gives 1 part and is skipped. If
                // listing fails, assetFileNames stays null and nothing is copied.
                assetFileNames = assets.list("")
                    ?.filter { it.split(".").size > 1 }
            } catch (e: IOException) {
                Log.e("tag", "Failed to get asset file list.", e)
            }

            // Each file has its own try, so a failed copy is logged and the remaining files are
            // still attempted.
            assetFileNames?.forEach { assetFileName ->
                try {
                    val inputStream = assets.open(assetFileName)
                    // The target is the Download directory under the external storage root,
                    // keeping the asset's own name. A file that already exists there is
                    // overwritten.
                    val outputFile =
                        File("${Environment.getExternalStorageDirectory().path}/${Environment.DIRECTORY_DOWNLOADS}", assetFileName)
                    // The nested use blocks close both streams even when copyTo throws.
                    inputStream.use { FileOutputStream(outputFile).use { inputStream.copyTo(it) } }
                    // Runs once per copied file, so three files give three toasts. The
                    // notification reuses NOTIFY_ID, so it replaces the earlier one instead of
                    // stacking.
                    showNotification()
                } catch (e: IOException) {
                    Log.e("tag", "Failed to copy asset file: $assetFileName", e)
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(
                arrayOf(WRITE_EXTERNAL_STORAGE),
                WRITE_EXTERNAL_STORAGE_REQUEST_CODE
            )
        }
    }

    /**
     * Shows a short toast, then posts a high-importance notification saying the download finished.
     */
    private fun showNotification() {
        Toast.makeText(applicationContext, getString(R.string.saved_in_downloads), Toast.LENGTH_SHORT)
            .show()
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26. Registering the same id again does not add
        // a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_ID,
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_body))
            .build()
        notificationManager.notify(NOTIFY_ID, notification)
    }

    /**
     * Calls save again only when the first result for this request code is granted. A denial, an
     * empty result array or any other request code falls through to the error toast.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            grantResults.firstOrNull()?.let {
                if (it == PackageManager.PERMISSION_GRANTED) {
                    save()
                    // Returning here skips the error toast below.
                    return
                }
            }
        }
        Toast.makeText(this, R.string.permission_error, Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to recognise the storage request.
         */
        private const val WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1
        /**
         * Used as both the channel id and its visible name.
         */
        private const val CHANNEL_ID = "notifications"
        private const val NOTIFY_ID = 1001
    }
}
