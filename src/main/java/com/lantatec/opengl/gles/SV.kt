/*
 * SurfaceView that runs a fluid simulation on its own render thread, whose life follows the
 * surface. surfaceCreated creates and starts FluidRenderThread, builds a Handler on its looper and
 * posts the first FrameTask. surfaceChanged passes the size on, with the simulation at half
 * resolution, and surfaceDestroyed posts a context release and then quits the thread. Touch
 * presses and releases go to the thread directly, while moves are posted as PointerTask.
 */
package com.lantatec.opengl.gles

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import app.fluid.ContextReleaseTask
import app.fluid.FluidRenderThread
import app.fluid.FrameTask
import app.fluid.PointerTask

class SV : SurfaceView, SurfaceHolder.Callback {

    private var renderer: FluidRenderThread? = null

    constructor(context: Context) : super(context) {
        holder.addCallback(this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        holder.addCallback(this)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            // Masking off the pointer index bits lets down and up events from second fingers match
            // these cases.
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    renderer?.onTouchDown(event)
                }
                MotionEvent.ACTION_MOVE -> {
                    renderer?.postToRenderThread(PointerTask(renderer!!, event))
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                    renderer?.onTouchUp(event)
                }
            }
        }
        // Returns true for every event, including unhandled actions, so the view keeps receiving
        // the rest of the gesture.
        return true
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        renderer?.apply {
            surfaceWidth = width
            surfaceHeight = height
            // shr 1 halves each side, so a 1080x1920 surface gives a 540x960 simulation.
            simWidth = surfaceWidth shr 1
            simHeight = surfaceHeight shr 1
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        renderer = FluidRenderThread(context, holder.surface)
        renderer?.start()
        renderer?.apply {
            handler = Handler(looper)
            postToRenderThread(FrameTask(renderer!!))
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // quitSafely still runs the release task posted just before it.
        renderer?.postToRenderThread(ContextReleaseTask(renderer!!))
        renderer?.quitSafely()
    }
}
