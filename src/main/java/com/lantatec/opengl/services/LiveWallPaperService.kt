/*
 * Runs a fluid animation as a live wallpaper. Each engine creates a FluidRenderThread for its
 * surface, records it in a map keyed by SurfaceHolder, and posts a FrameTask to start drawing.
 * Surface size changes and touch input are forwarded to that thread. When the surface is
 * destroyed, a ContextReleaseTask is posted before the thread is told to quit.
 */
package com.lantatec.opengl.services

import android.os.Handler
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.view.SurfaceHolder
import androidx.collection.ArrayMap
import app.fluid.ContextReleaseTask
import app.fluid.FluidRenderThread
import app.fluid.FrameTask
import app.fluid.PointerTask
import app.util.Log

class LiveWallPaperService : WallpaperService() {
    /**
     * Each engine's onSurfaceCreated overwrites this, so it holds the most recently created
     * thread. Engines look up their own thread in renderThreads instead.
     */
    var renderThread: FluidRenderThread? = null
    override fun onCreateEngine(): Engine {
        return WallpaperEngine()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.debug("######LiveWallPaperServiceonDestroy$this")
    }

    inner class WallpaperEngine : Engine() {
        /**
         * Keyed by the holder, so input and resize calls reach the thread that draws on that
         * surface.
         */
        val renderThreads = ArrayMap<SurfaceHolder, FluidRenderThread>()
        override fun onSurfaceChanged(
            holder: SurfaceHolder,
            format: Int,
            width: Int,
            height: Int
        ) {
            super.onSurfaceChanged(holder, format, width, height)
            Log.debug("######onSurfaceChanged${this@LiveWallPaperService}")
            // Each engine sizes the thread made for its own surface in onSurfaceCreated.
            renderThreads.getOrDefault(surfaceHolder, null)?.also { t ->
                t.surfaceWidth = width
                t.surfaceHeight = height
                // The simulation runs at half the surface size, rounded down. For example, a
                // 1081x1920 surface gives a 540x960 simulation.
                t.simWidth = width shr 1
                t.simHeight = height shr 1
            }
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            Log.debug("######onSurfaceCreated${this@LiveWallPaperService}")
            // If the engine has no holder, no thread is started, and later lookups find nothing.
            surfaceHolder?.also { holder ->
                renderThread = FluidRenderThread(this@LiveWallPaperService, holder.surface).apply {
                    renderThreads[holder] = this
                    start()
                    // The Handler is built from the looper only after start().
                    handler = Handler(looper)
                    postToRenderThread(FrameTask(this))
                }
            }
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)
            Log.debug("######onSurfaceDestroyed${this@LiveWallPaperService}")
            surfaceHolder?.also { holder ->
                renderThreads.getOrDefault(holder, null)?.let {
                    // The release task is queued before quitSafely is called.
                    it.postToRenderThread(ContextReleaseTask(it))
                }
                renderThreads.getOrDefault(holder, null)?.let {
                    it.quitSafely()
                }
            }
        }

        override fun onTouchEvent(event: MotionEvent?) {
            super.onTouchEvent(event)
            val renderThread = renderThreads.getOrDefault(surfaceHolder, null)
            event?.apply {
                // ACTION_MASK removes the pointer-index bits, so secondary-finger POINTER_DOWN and
                // POINTER_UP events also match. Moves are posted to the render thread; down and up
                // events are handled directly. Other actions are ignored.
                when (action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_MOVE -> renderThread?.let {
                        it.postToRenderThread(PointerTask(it, this))
                    }
                    MotionEvent.ACTION_DOWN -> renderThread?.onTouchDown(this)
                    MotionEvent.ACTION_POINTER_DOWN -> renderThread?.onTouchDown(this)
                    MotionEvent.ACTION_UP -> renderThread?.onTouchUp(this)
                    MotionEvent.ACTION_POINTER_UP -> renderThread?.onTouchUp(this)
                }
            }
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
        }
    }
}
