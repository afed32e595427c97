/*
 * Tears down a FluidRenderThread's EGL state. It unbinds the current context, destroys the context
 * and surface, releases and terminates the display, then resets the thread's fields to their empty
 * values.
 */
package app.fluid

import android.opengl.EGL14

class ContextReleaseTask (val fluid: FluidRenderThread) : Runnable
{
    override fun run()
    {
        // Unbinds first, so that the context and surface are no longer current when they are
        // destroyed.
        EGL14.eglMakeCurrent(
            fluid.eglDisplay,
            EGL14.EGL_NO_SURFACE,
            EGL14.EGL_NO_SURFACE,
            EGL14.EGL_NO_CONTEXT
        )
        EGL14.eglDestroyContext(fluid.eglDisplay, fluid.eglContext)
        EGL14.eglDestroySurface(fluid.eglDisplay, fluid.eglSurface)
        EGL14.eglReleaseThread()
        EGL14.eglTerminate(fluid.eglDisplay)
        fluid.eglContext = EGL14.EGL_NO_CONTEXT
        fluid.eglDisplay = EGL14.EGL_NO_DISPLAY
        fluid.eglConfig = null
    }
}
