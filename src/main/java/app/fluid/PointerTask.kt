/*
 * Copies a MotionEvent's pointer positions into the render thread's touch points. Each point also
 * gets its scaled movement and a new random color.
 */
package app.fluid

import android.view.MotionEvent

class PointerTask(val fluid: FluidRenderThread, val event: MotionEvent) : Runnable
{
    override fun run()
    {
        // Pointers beyond the touchPoints array are ignored.
        val pointerCount = Math.min(fluid.touchPoints.size, event.pointerCount)
        for (i in 0 until pointerCount)
        {
            fluid.touchPoints[i].active = fluid.touchPoints[i].moved
            // The delta is ten times the move since the last event. For example, x going from 100
            // to 103 gives dx 30.
            fluid.touchPoints[i].dx = 10 * (event.getX(i) - fluid.touchPoints[i].x)
            fluid.touchPoints[i].dy = 10 * (event.getY(i) - fluid.touchPoints[i].y)
            fluid.touchPoints[i].x = event.getX(i)
            fluid.touchPoints[i].y = event.getY(i)
            fluid.touchPoints[i].color = fluid.randomColor()
        }
    }
}
