/*
 * Drives the app in Robolectric, one job per test. Each test builds the screen it needs, clicks
 * views by id, and reads back what the shadows recorded: started intents, toasts, notifications,
 * permission requests and the file written to Downloads. The private helpers chain, since click
 * returns its activity and started pops the next intent that activity launched.
 */
package com.lorveto.furni

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.view.View
import com.lorveto.furni.application.App
import com.lorveto.furni.ui.ActivityDownloadMod
import com.lorveto.furni.ui.ActivityPreview
import com.lorveto.furni.ui.ActivityStep1
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** One test a job of the app (see the README), through the screens as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * A getter, so each read returns the application that Robolectric built from the manifest for
     * the running test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * performClick runs the listener at once, and returning the activity lets started() or an
     * assertion follow on the same expression.
     */
    private fun Activity.click(id: Int) = apply { findViewById<View>(id).performClick() }

    /**
     * Removes and returns the oldest start not yet read, or null if there is none, so in
     * entryButtonsStartInstallStep each click's check sees only its own intent.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity

    @Test
    fun appActivatesAppMetricaAndAutoTracking() {
        assertTrue(app is App)
        // Reads Application's private callback list by reflection, and any registered
        // ActivityLifecycleCallbacks counts as activity tracking here.
        val callbacks = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks")
        callbacks.isAccessible = true
        fun tracking() = (callbacks.get(app) as List<*>).isNotEmpty()
        // The library activates on its own threads: wait for its service and its activity tracking.
        var service: Intent? = null
        // Polls every 50 ms for up to 20 s; on timeout the loop just ends and the asserts below
        // fail.
        val end = System.currentTimeMillis() + 20_000
        while ((service == null || !tracking()) && System.currentTimeMillis() < end) {
            // Keeps the first service seen, because each nextStartedService call removes it and
            // later polls would return null.
            service = service ?: shadowOf(app).nextStartedService
            Thread.sleep(50)
        }
        assertEquals("com.yandex.metrica.IMetricaService", service?.action)
        assertEquals("com.lorveto.furni", service?.data?.authority)
        assertTrue(tracking())
    }

    @Test
    fun launcherOpensEntryScreen() {
        val activity = Start.launchEntryScreen()
        assertTrue(activity is ActivityPreview)
        for (id in listOf(R.id.button_how_to_install, R.id.button_download, R.id.button_rate)) {
            assertTrue(activity.findViewById<View>(id).isShown)
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adView).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingLayout).visibility)
    }

    @Test
    fun entryButtonsStartInstallStep() {
        val activity = Start.launchEntryScreen()
        for (id in listOf(R.id.button_how_to_install, R.id.button_download)) {
            assertEquals(ActivityStep1::class.java.name, activity.click(id).started().component?.className)
        }
    }

    @Test
    fun rateViewsMarketPageElseStoreWebPage() {
        val activity = Start.launchEntryScreen()
        // With checks on, starting an intent that no activity resolves throws instead of
        // succeeding, so only the URIs given a handler below can open.
        shadowOf(app).checkActivities(true)
        val web = Uri.parse("https://play.google.com/store/apps/details?id=com.lorveto.furni")
        val market = Uri.parse("market://details?id=com.lorveto.furni")
        val handler = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "Viewer" } }
        // Order matters: at first only the web URI resolves, so the click must fall back to it;
        // then the market URI resolves too and must be the one chosen.
        for (uri in listOf(web, market)) {
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, uri), handler)
            assertEquals(uri, activity.click(R.id.button_rate).started().data)
        }
    }

    @Test
    fun installStepLeadsToDownloadScreen() {
        val step = Robolectric.buildActivity(ActivityStep1::class.java).setup().get()
        assertEquals(ActivityDownloadMod::class.java.name, step.click(R.id.button_next).started().component?.className)
    }

    private val downloads get() = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)

    private fun downloadScreen(): ActivityDownloadMod {
        // A device has a Download folder; Robolectric's external storage does not.
        downloads.mkdirs()
        return Robolectric.buildActivity(ActivityDownloadMod::class.java).setup().get()
    }

    private fun assertModSaved() {
        // The saved file must match the bundled asset byte for byte and have the same name, in the
        // Downloads folder.
        assertArrayEquals(app.assets.open("furni_mod.txt").readBytes(), File(downloads, "furni_mod.txt").readBytes())
        assertEquals(app.getString(R.string.saved_in_downloads), ShadowToast.getTextOfLatestToast())
        // single() fails if the download posted no notification or more than one.
        val extras = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().extras
        assertEquals(app.getString(R.string.notif_title), extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(app.getString(R.string.notif_body), extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun downloadCopiesModWithPermission() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        downloadScreen().click(R.id.button_download)
        assertModSaved()
    }

    @Test
    fun downloadAsksForPermissionThenCopiesOrShowsError() {
        val activity = downloadScreen().click(R.id.button_download)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        // Covers a denial and the empty arrays Android passes when the request is cancelled;
        // resetting toasts first makes each check see only the toast from this call.
        for (refused in listOf(intArrayOf(PERMISSION_DENIED), intArrayOf())) {
            ShadowToast.reset()
            activity.onRequestPermissionsResult(1, request.requestedPermissions, refused)
            assertEquals(app.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast())
        }
        // The shadow is granted first, as a device would be after the user accepts, and only then
        // is the result delivered.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertModSaved()
    }

    @Test
    fun backFinishesDownloadScreen() {
        // isFinishing is true once finish() has been called, so the back button must close the
        // screen.
        assertTrue(downloadScreen().click(R.id.button_back).isFinishing)
    }
}
