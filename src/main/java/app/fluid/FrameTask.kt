/*
 * Runs one frame on a FluidRenderThread: it initialises, records the frame start time, then
 * renders.
 */
package app.fluid

class FrameTask(val fluid: FluidRenderThread) : Runnable
{
    override fun run()
    {
        FluidRenderThread.runInit(fluid)
        fluid.lastFrameTimeMs = System.currentTimeMillis()
        FluidRenderThread.runRender(fluid)
    }
}
