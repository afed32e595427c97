/*
 * Shows a single license page. createAboutList builds one item from the book icon, a library name
 * and formatted license text, puts that item on one page and wraps the page for the base activity.
 */
package com.lantatec.datetimewallpaper.ui.about

import android.content.Context
import androidx.annotation.ColorRes
import com.lantatec.opengl.about.BaseAboutActivity
import com.lantatec.openglwallpaper.R

class LicenseActivity : BaseAboutActivity() {
    @ColorRes
    private val iconColor: Int = R.color.mal_color_icon_light_theme

    override fun getActivityTitle(): CharSequence? = "License"

    override fun buildAboutPage(context: Context): b.b.a.d.b_2 = createAboutList(context)

    fun createAboutList(context: Context): b.b.a.d.b_2 {
        val icon = context.resources.getDrawable(R.drawable.ic_book)

        val license = b.b.a.e.b_2.APACHE_2

        val item = b.b.a.c.a_2.b_2().apply {
            g = icon
            h = 0
            j = 0
            c = "material-about-library"
            d = 0
            // The license resource string takes two format arguments, which are filled here with
            // the year and the holder name.
            a(String.format(context.getString(license.resourceId),
                    "2016", "Alex Example"))
        }.a()

        val page = b.b.a.d.a_2.b_2().apply { e.add(item) }.a()
        return b.b.a.d.b_2(page)
    }
}
