/*
 * Runs a launcher start and a wallpaper session under Robolectric and prints what each shows.
 * MainActivity is built from a launcher intent and its two buttons are listed; then the wallpaper
 * engine gets a 1080x1920 surface and the render thread's looper is stepped on a fake clock. A
 * down, move and up touch is fed in between steps, and each step prints only the draws recorded
 * since the one before. Last, the surface is destroyed and the thread's state and EGL context are
 * printed.
 */
package com.lantatec.opengl

import android.content.Intent
import android.graphics.PixelFormat
import android.opengl.EGL14
import android.view.MotionEvent
import android.widget.Button
import app.fluid.GlDriverStandIn
import com.lantatec.opengl.services.LiveWallPaperService
import com.lantatec.openglwallpaper.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * The start: does the system's part. Launches MainActivity as the launcher does, then hands the
 * wallpaper engine a surface and one finger, and prints what the screen and the GL stand-in show.
 */
@RunWith(RobolectricTestRunner::class)
class WallpaperStart {
    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // setup() takes the activity through create, start and resume, so the buttons exist when
        // they are looked up.
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        println("main screen: ${main.title}")
        for (id in listOf(R.id.bt_set_wallpaper, R.id.bt_about)) {
            println("  button: ${main.findViewById<Button>(id)!!.text}")
        }

        val service = Robolectric.setupService(LiveWallPaperService::class.java)
        val engine = service.onCreateEngine()
        val holder = engine.surfaceHolder
        engine.onSurfaceCreated(holder)
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920)
        val fluid = service.renderThread!!
        fun frames(n: Int, label: String) {
            repeat(n) {
                // Each pass moves the fake clock 17 ms, about one 60 Hz frame, then runs the
                // render looper's tasks due by then.
                ShadowSystemClock.advanceBy(Duration.ofMillis(17))
                shadowOf(fluid.looper).idle()
            }
            // Copied before clearing, so the next call counts only its own draws.
            val draws = ArrayList(GlDriverStandIn.draws)
            GlDriverStandIn.draws.clear()
            val shaders = fluid.shaders!!
            // A copy-program draw into framebuffer 0, the default framebuffer, counts as one frame
            // on screen.
            println("$label: ${draws.count { it.program == shaders.copyProgram.program && it.framebuffer == 0 }}" +
                " frames drawn at ${fluid.simWidth}x${fluid.simHeight}")
            for (splat in draws.filter { it.program == shaders.splatProgram.program }) {
                val point = splat.uniforms.getValue("point")
                val color = splat.uniforms.getValue("color")
                println("  splat at (%.4f, %.4f) colour (%.3f, %.3f, %.3f)".format(
                    point[0], point[1], color[0], color[1], color[2]))
            }
        }
        frames(3, "wallpaper 1080x1920")
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 200f, 0))
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 130f, 200f, 0))
        // Runs what is already queued on the render looper without moving the clock.
        shadowOf(fluid.looper).idle()
        frames(1, "finger down at (100, 200), moved to (130, 200)")
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 130f, 200f, 0))
        frames(2, "finger up")
        engine.onSurfaceDestroyed(holder)
        // Bounded wait, so a render thread that never stops cannot hang the test.
        fluid.join(5000)
        println("surface destroyed: render thread alive ${fluid.isAlive}, context released ${fluid.eglContext == EGL14.EGL_NO_CONTEXT}")
    }
}
