/*
 * Robolectric tests of the main and about screens: the set-wallpaper button's three outcomes, the
 * toasts for the picker result, and the path from the about button to the license page. main
 * builds MainActivity through its full lifecycle. texts gathers every TextView's text under a
 * view, and rowWith finds the clickable view whose subtree shows a given text, which is how an
 * about row gets tapped.
 */
package com.lantatec.opengl

import android.Manifest
import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lantatec.datetimewallpaper.ui.about.AboutActivity
import com.lantatec.datetimewallpaper.ui.about.LicenseActivity
import com.lantatec.opengl.services.LiveWallPaperService
import com.lantatec.openglwallpaper.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Collects texts depth-first, so they come out in view order; views that neither show text nor
     * hold children add nothing.
     */
    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The view itself is checked before its children, so the outermost clickable view containing
     * the text is returned.
     */
    private fun rowWith(view: View, text: String): View? = when {
        view.hasOnClickListeners() && texts(view).contains(text) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { rowWith(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Returns only the most recent toast text, so each assertion must follow the action that
     * showed it.
     */
    private fun lastToast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun setWallpaperOpensTheChangeScreenForThisServiceAndCloses() {
        val activity = main()
        activity.findViewById<View>(R.id.bt_set_wallpaper)!!.performClick()
        // The button must start the change-live-wallpaper screen for result with request code 1,
        // naming this app's service, and then finish.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.intent.action)
        assertEquals(1, started.requestCode)
        assertEquals(ComponentName(activity, LiveWallPaperService::class.java),
            started.intent.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun setWallpaperFallsBackToTheChooserWhenTheChangeScreenThrows() {
        val activity = main()
        // Resolving activities for real makes the unregistered change-wallpaper intent fail to
        // start, while the chooser is registered so it can start instead.
        shadowOf(activity.application).checkActivities(true)
        val chooser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "C" } }
        shadowOf(activity.packageManager)
            .addResolveInfoForIntent(Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), chooser)
        activity.findViewById<View>(R.id.bt_set_wallpaper)!!.performClick()
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun setWallpaperWhenAlreadySetOnlyToasts() {
        val activity = main()
        // With the permission granted, setWallpaperComponent makes this service the current
        // wallpaper, so the button shows a toast and starts nothing.
        shadowOf(activity.application).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT)
        WallpaperManager.getInstance(activity).setWallpaperComponent(ComponentName(activity, LiveWallPaperService::class.java))
        activity.findViewById<View>(R.id.bt_set_wallpaper)!!.performClick()
        assertEquals(activity.getString(R.string.set_wallpaper_have_set), lastToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun pickerAnswerToasts() {
        val activity = main()
        // For request code 1, OK shows the success toast and a cancel shows the cancel toast.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null)
        assertEquals(activity.getString(R.string.set_wallpaper_success), lastToast())
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_CANCELED, null)
        assertEquals(activity.getString(R.string.set_wallpaper_cancel), lastToast())
        // A result for request code 2 shows no toast, so the count stays at 2.
        shadowOf(activity).callOnActivityResult(2, Activity.RESULT_OK, null)
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun aboutOpensAndItsLicenceItemOpensTheLicencePage() {
        val activity = main()
        activity.findViewById<View>(R.id.bt_about)!!.performClick()
        val about = shadowOf(activity).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, about.component!!.className)

        // The about screen is built from the very intent the main screen started.
        val aboutPage = Robolectric.buildActivity(AboutActivity::class.java, about).setup().get()
        // Taps the row whose text is the licenses label; the assertions below expect it to start
        // LicenseActivity.
        rowWith(aboutPage.window.decorView, aboutPage.getString(R.string.licenses))!!.performClick()
        val license = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LicenseActivity::class.java.name, license.component!!.className)

        val licensePage = Robolectric.buildActivity(LicenseActivity::class.java, license).setup().get()
        val shown = texts(licensePage.window.decorView).map { it.toString() }
        assertTrue(shown.contains("material-about-library"))
        assertTrue(shown.any { it.startsWith("Copyright 2016 Alex Example") && it.contains("Apache License, Version 2.0") })
    }
}
