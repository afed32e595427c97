/*
 * Supplies the about screen's title and its page. The page has two entries: one with the app name,
 * and one with a book icon and the licenses label that starts LicenseActivity when tapped.
 */
package com.lantatec.datetimewallpaper.ui.about

import android.content.Context
import android.content.Intent
import com.lantatec.opengl.about.BaseAboutActivity
import com.lantatec.openglwallpaper.R

class AboutActivity : BaseAboutActivity() {
    override fun getActivityTitle(): CharSequence? = getString(R.string.about)

    override fun buildAboutPage(context: Context): b.b.a.d.b_2 {
        val name = b.b.a.c.a_2.b_2().apply { c = context.getString(R.string.app_name) }.a()
        val license = b.b.a.c.a_2.b_2().apply {
            g = context.resources.getDrawable(R.drawable.ic_book)
            c = context.getString(R.string.licenses)
            // The launch goes through the context passed to buildAboutPage, not through a field of
            // this activity.
            onClick = Runnable { context.startActivity(Intent(context, LicenseActivity::class.java)) }
        }.a()
        val page = b.b.a.d.a_2.b_2().apply { e.add(name); e.add(license) }.a()
        return b.b.a.d.b_2(page)
    }
}
