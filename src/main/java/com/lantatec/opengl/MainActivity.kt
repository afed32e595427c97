/*
 * Main screen with two buttons. One opens the system live wallpaper preview for
 * LiveWallPaperService unless that service is already the active wallpaper, and the other opens
 * AboutActivity. The preview is started with request code 1, and onActivityResult turns a result
 * for that code into a success or cancel toast. If the preview cannot be started, the code falls
 * back to the general live wallpaper chooser, and shows a toast if that also fails.
 */
package com.lantatec.opengl

import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lantatec.datetimewallpaper.ui.about.AboutActivity
import com.lantatec.opengl.services.LiveWallPaperService
import com.lantatec.openglwallpaper.R
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches the startActivityForResult call in the set-wallpaper click
        // handler, and results for other codes are ignored.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(this, R.string.set_wallpaper_success, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, R.string.set_wallpaper_cancel, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        bt_set_wallpaper.setOnClickListener {
            val wallpaperManager = WallpaperManager.getInstance(this)
            val info = wallpaperManager.wallpaperInfo
            // The wallpaper counts as this app's only when both the package and the service class
            // name match. wallpaperInfo is null when the current wallpaper is not a live
            // wallpaper.
            if (info != null && info.packageName == packageName && info.serviceName == LiveWallPaperService::class.java.canonicalName) {
                Toast.makeText(this, R.string.set_wallpaper_have_set, Toast.LENGTH_SHORT).show()
            } else {
                try {
                    Intent().run {
                        action = WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER
                        // Preselects this app's service, so the system opens straight to its
                        // preview.
                        putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName(applicationContext.packageName, LiveWallPaperService::class.java.canonicalName))
                        startActivityForResult(this, 1)
                    }
                } catch (e: Exception) {
                    // Any exception from starting the preview, such as no activity handling that
                    // action, falls through to the generic chooser.
                    e.printStackTrace()
                    Intent().run {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        action = WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER
                        try {
                            startActivity(this)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // Last resort when neither picker can be started. this@MainActivity is
                            // needed here because inside run, this is the Intent.
                            Toast.makeText(this@MainActivity,"您的系统壁纸功能貌似被阉割了...",Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                // Runs on every path of the not-yet-set branch, whether or not either start
                // succeeded.
                finish()
            }
        }
        bt_about.setOnClickListener {
            startActivity(Intent(this,AboutActivity::class.java))
        }
    }
}
