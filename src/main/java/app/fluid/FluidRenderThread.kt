/*
 * Runs a GPU fluid simulation on a dedicated looper thread that owns the EGL context, so every GL
 * call must happen on it. runInit must run first: it creates EGL, the programs and a shared
 * full-screen quad, and rebuilds the simulation textures whenever the simulation size changes.
 * runRender then makes a fixed chain of passes over ping-pong targets and copies the dye to the
 * window. It then reposts itself so that frames keep about a 16 ms rhythm. The UI thread only
 * writes the volatile sizes and the touch slots, and each frame reads them.
 */
package app.fluid

import android.content.Context
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.view.MotionEvent
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random

/**
 * Runs the fluid simulation on its own thread: FrameTask, PointerTask and ContextReleaseTask are
 * posted to it, and every GL call is made here.
 */
class FluidRenderThread(val context: Context, val surface: Surface) : HandlerThread("FluidRenderThread")
{
    /**
     * Per-pointer slot: x and y are in surface pixels, dx and dy become the velocity splat's
     * color, and color becomes the dye splat's color.
     */
    class TouchPoint
    {
        var x = 0f
        var y = 0f
        var dx = 0f
        var dy = 0f
        var color = floatArrayOf(0f, 0f, 0f)
        // runRender splats a point only while this is true and clears it afterwards, so each time
        // it is set gives exactly one pair of splats.
        var active = false
        // Set true by onTouchDown and false by onTouchUp.
        var moved = false
    }

    /** A texture with the framebuffer that renders into it. */
    class Target(val width: Int, val height: Int)
    {
        val texture: Int
        val framebuffer: Int

        init
        {
            // One scratch array receives both generated names, the texture first and the
            // framebuffer second.
            val ids = intArrayOf(0)
            GLES20.glGenTextures(1, ids, 0)
            texture = ids[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            // Allocates half-float RGBA storage with no initial data; the texels have no defined
            // value until the clear below runs.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GL_HALF_FLOAT_OES, null)
            GLES20.glGenFramebuffers(1, ids, 0)
            framebuffer = ids[0]
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0)
            // The viewport and clear act on this target's framebuffer, which is still bound, so
            // every new target starts at zero; both it and the viewport stay bound afterwards,
            // which is why runRender sets the viewport each frame.
            GLES20.glViewport(0, 0, width, height)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }

        /** Binds the texture to the unit and returns the unit, for a sampler uniform. */
        fun attach(unit: Int): Int
        {
            // Units count up from GL_TEXTURE0, so unit 1 selects GL_TEXTURE1; the returned number
            // is what a sampler uniform expects.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            return unit
        }
    }

    /** Two targets: a pass reads one and writes the other, then they swap. */
    class DoubleTarget(width: Int, height: Int)
    {
        /**
         * GL leaves sampling a texture while rendering into it undefined, so each pass reads from
         * read, writes to write and then swaps.
         */
        var read = Target(width, height)
        var write = Target(width, height)

        fun swap()
        {
            val t = read
            read = write
            write = t
        }
    }

    /**
     * Stays null until it is assigned, and while it is null postToRenderThread and the frame loop
     * drop their tasks without error.
     */
    var handler: Handler? = null
    /**
     * The EGL handles start at the EGL "no" values, and the release path is expected to return
     * eglContext to EGL_NO_CONTEXT.
     */
    var eglDisplay: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    var eglContext: EGLContext? = EGL14.EGL_NO_CONTEXT
    var eglSurface: EGLSurface? = EGL14.EGL_NO_SURFACE
    var eglConfig: EGLConfig? = null
    /**
     * runRender subtracts this from the current time to shorten the delay before the next frame.
     */
    var lastFrameTimeMs = 0L

    // Set from the UI thread, read by each frame.
    @Volatile var surfaceWidth = 0
    @Volatile var surfaceHeight = 0
    /**
     * The size of every simulation target; runInit rebuilds the targets when this differs from
     * curl's current size.
     */
    @Volatile var simWidth = 0
    @Volatile var simHeight = 0

    /**
     * Ten slots indexed by pointer index; touch handlers ignore any pointer index of 10 or more.
     */
    val touchPoints = Array(10) { TouchPoint() }

    /**
     * Null until runInit's one-time setup has run, and runInit uses this as its done flag.
     */
    var shaders: Shaders? = null
    private val random = Random()
    /**
     * These five targets are null until runInit sees a positive simulation size, and runRender
     * treats a non-null curl as proof that all five exist.
     */
    private var dye: DoubleTarget? = null
    private var velocity: DoubleTarget? = null
    private var pressure: DoubleTarget? = null
    private var divergence: Target? = null
    private var curl: Target? = null

    fun postToRenderThread(task: Runnable)
    {
        // A null handler makes this a silent no-op.
        handler?.post(task)
    }

    /**
     * Each channel lies in [0, 0.3), which keeps repeated dye splats from saturating at once.
     */
    fun randomColor(): FloatArray =
        floatArrayOf(random.nextFloat() * 0.3f, random.nextFloat() * 0.3f, random.nextFloat() * 0.3f)

    fun onTouchDown(event: MotionEvent)
    {
        // actionIndex is the index of the pointer that went down, so a second finger updates slot
        // 1.
        val i = event.actionIndex
        if (i < touchPoints.size)
        {
            touchPoints[i].x = event.getX(i)
            touchPoints[i].y = event.getY(i)
            touchPoints[i].moved = true
        }
    }

    fun onTouchUp(event: MotionEvent)
    {
        val i = event.actionIndex
        if (i < touchPoints.size)
        {
            touchPoints[i].moved = false
        }
    }

    companion object
    {
        // The half-float pixel type token from the OES_texture_half_float extension, which GLES20
        // does not define.
        const val GL_HALF_FLOAT_OES = 0x8D61
        // Integer division gives 16 ms, not 16.67.
        const val FRAME_MS = 1000L / 60
        const val DT = 0.016f
        const val VELOCITY_DISSIPATION = 0.99f
        const val DYE_DISSIPATION = 0.98f
        const val SPLAT_RADIUS = 0.005f
        const val CURL = 30f
        // Each iteration ends in a swap, so the newest pressure is always in pressure.read
        // whatever this count is.
        const val PRESSURE_ITERATIONS = 20

        /** Sets up EGL, the programs and the quad once, and the targets whenever the size changes. */
        fun runInit(fluid: FluidRenderThread)
        {
            // The EGL and GL setup runs only once, because shaders is set at its end; later calls
            // go straight to the resize check.
            if (fluid.shaders == null)
            {
                val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
                val version = intArrayOf(0, 0)
                // The major version is written to version[0] and the minor version to version[1].
                EGL14.eglInitialize(display, version, 0, version, 1)
                val configs = arrayOfNulls<EGLConfig>(1)
                val count = intArrayOf(0)
                // Asks for an RGBA8888 config that can render OpenGL ES 2 and keeps only the first
                // match.
                EGL14.eglChooseConfig(display, intArrayOf(
                    EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_NONE), 0, configs, 0, 1, count, 0)
                fluid.eglDisplay = display
                fluid.eglConfig = configs[0]
                fluid.eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
                // Binds EGL to the window Surface, so eglSwapBuffers below shows frames on it.
                fluid.eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], fluid.surface,
                    intArrayOf(EGL14.EGL_NONE), 0)
                // Makes the context current on this thread, which is why every later GL call must
                // also run here.
                EGL14.eglMakeCurrent(display, fluid.eglSurface, fluid.eglSurface, fluid.eglContext)

                // Built only once a context is current; from here on, a non-null shaders means the
                // setup is done.
                fluid.shaders = Shaders()

                // The full-screen quad: aPosition is attribute 0 of every program.
                val ids = intArrayOf(0, 0)
                GLES20.glGenBuffers(2, ids, 0)
                val vertices = floatArrayOf(-1f, -1f, -1f, 1f, 1f, 1f, 1f, -1f)
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0])
                // 8 floats times 4 bytes gives 32 bytes, passed as a direct buffer in native byte
                // order because GL reads the raw memory.
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.size * 4,
                    ByteBuffer.allocateDirect(vertices.size * 4).order(ByteOrder.nativeOrder())
                        .asFloatBuffer().put(vertices).position(0), GLES20.GL_STATIC_DRAW)
                // Indices 0,1,2 and 0,2,3 form two triangles that share the diagonal from (-1,-1)
                // to (1,1), which covers the clip-space square.
                val indices = shortArrayOf(0, 1, 2, 0, 2, 3)
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ids[1])
                GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.size * 2,
                    ByteBuffer.allocateDirect(indices.size * 2).order(ByteOrder.nativeOrder())
                        .asShortBuffer().put(indices).position(0), GLES20.GL_STATIC_DRAW)
                // With the array buffer bound, offset 0 points attribute 0 into it. ES 2.0 has no
                // vertex array objects, so this pointer and the bound element buffer stay in force
                // for every later draw.
                GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, 0)
                GLES20.glEnableVertexAttribArray(0)
            }

            // The size is read once so that the check and the new targets agree even if the UI
            // thread writes meanwhile.
            val width = fluid.simWidth
            val height = fluid.simHeight
            // While curl is null, both comparisons are true. For example, if the targets are
            // 540×960 and the size stays the same, nothing happens; if it becomes 960×540, all
            // five are replaced and the dye and velocity restart from zero.
            if (width > 0 && height > 0 && (fluid.curl?.width != width || fluid.curl?.height != height))
            {
                fluid.dye = DoubleTarget(width, height)
                fluid.velocity = DoubleTarget(width, height)
                fluid.divergence = Target(width, height)
                fluid.curl = Target(width, height)
                fluid.pressure = DoubleTarget(width, height)
            }
        }

        /** Draws one frame, then schedules the next. */
        fun runRender(fluid: FluidRenderThread)
        {
            // This fails unless runInit has already run on this thread.
            val shaders = fluid.shaders!!
            val curl = fluid.curl
            // The surface size is read once so that the whole frame uses a single size.
            val surfaceWidth = fluid.surfaceWidth
            val surfaceHeight = fluid.surfaceHeight
            // If the targets don't exist yet or the surface has no size, nothing is drawn, but the
            // next frame is still scheduled below.
            if (curl != null && surfaceWidth > 0 && surfaceHeight > 0)
            {
                val velocity = fluid.velocity!!
                val dye = fluid.dye!!
                val pressure = fluid.pressure!!
                val divergence = fluid.divergence!!
                // One texel in texture coordinates; a 540-wide target gives 1/540.
                val texelX = 1f / curl.width
                val texelY = 1f / curl.height

                // Draws the shared quad into the framebuffer using the buffers bound in runInit;
                // framebuffer 0 is the EGL window surface.
                fun blit(framebuffer: Int)
                {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
                    // The quad's two triangles, six indices.
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0)
                }

                // The simulation passes run at target size, because target creation and the
                // previous frame's copy pass leave a different viewport.
                GLES20.glViewport(0, 0, curl.width, curl.height)

                // Velocity first advects itself, with both samplers on unit 0, and the new
                // velocity then carries the dye on unit 1. texelSize and dt are set once and still
                // apply to the second draw, because uniform values persist in a program.
                shaders.advectionProgram.apply {
                    GLES20.glUseProgram(program)
                    GLES20.glUniform2f(getUniform("texelSize"), texelX, texelY)
                    GLES20.glUniform1i(getUniform("uVelocity"), velocity.read.attach(0))
                    GLES20.glUniform1i(getUniform("uSource"), velocity.read.attach(0))
                    GLES20.glUniform1f(getUniform("dt"), DT)
                    GLES20.glUniform1f(getUniform("dissipation"), VELOCITY_DISSIPATION)
                    blit(velocity.write.framebuffer)
                    velocity.swap()

                    GLES20.glUniform1i(getUniform("uVelocity"), velocity.read.attach(0))
                    GLES20.glUniform1i(getUniform("uSource"), dye.read.attach(1))
                    GLES20.glUniform1f(getUniform("dissipation"), DYE_DISSIPATION)
                    blit(dye.write.framebuffer)
                    dye.swap()
                }

                // Each active point makes one velocity splat and one dye splat, each a read, write
                // and swap, so the dye splat samples after the velocity change.
                for (point in fluid.touchPoints)
                {
                    if (!point.active)
                    {
                        continue
                    }
                    shaders.splatProgram.apply {
                        GLES20.glUseProgram(program)
                        // For example, a 1080×1920 surface gives an aspect of 0.5625, and a touch
                        // at (130, 200) maps to (0.1204, 0.8958), with y flipped because GL's
                        // origin is at the bottom.
                        GLES20.glUniform1f(getUniform("aspectRatio"), surfaceWidth.toFloat() / surfaceHeight)
                        GLES20.glUniform2f(getUniform("point"),
                            point.x / surfaceWidth, 1f - point.y / surfaceHeight)
                        GLES20.glUniform1f(getUniform("radius"), SPLAT_RADIUS)
                        GLES20.glUniform1i(getUniform("uTarget"), velocity.read.attach(0))
                        // y grows downwards on the screen and upwards in GL.
                        GLES20.glUniform3f(getUniform("color"), point.dx, -point.dy, 1f)
                        blit(velocity.write.framebuffer)
                        velocity.swap()

                        GLES20.glUniform1i(getUniform("uTarget"), dye.read.attach(0))
                        GLES20.glUniform3f(getUniform("color"), point.color[0], point.color[1], point.color[2])
                        blit(dye.write.framebuffer)
                        dye.swap()
                    }
                    // Clearing the flag means a point that isn't set active again adds nothing in
                    // later frames.
                    point.active = false
                }

                // Computes curl from the velocity after the splats and writes it into the single
                // curl target, which the next pass reads on unit 1.
                shaders.curlProgram.apply {
                    GLES20.glUseProgram(program)
                    GLES20.glUniform2f(getUniform("texelSize"), texelX, texelY)
                    GLES20.glUniform1i(getUniform("uVelocity"), velocity.read.attach(0))
                    blit(curl.framebuffer)
                }

                // Combines velocity on unit 0 with curl on unit 1, scaled by CURL and DT, and
                // writes the result back into velocity.
                shaders.vorticityProgram.apply {
                    GLES20.glUseProgram(program)
                    GLES20.glUniform2f(getUniform("texelSize"), texelX, texelY)
                    GLES20.glUniform1i(getUniform("uVelocity"), velocity.read.attach(0))
                    GLES20.glUniform1i(getUniform("uCurl"), curl.attach(1))
                    GLES20.glUniform1f(getUniform("curl"), CURL)
                    GLES20.glUniform1f(getUniform("dt"), DT)
                    blit(velocity.write.framebuffer)
                    velocity.swap()
                }

                // Writes the divergence of the current velocity once; the pressure loop then reads
                // it on every iteration.
                shaders.divergenceProgram.apply {
                    GLES20.glUseProgram(program)
                    GLES20.glUniform2f(getUniform("texelSize"), texelX, texelY)
                    GLES20.glUniform1i(getUniform("uVelocity"), velocity.read.attach(0))
                    blit(divergence.framebuffer)
                }

                // Divergence stays on unit 0 for the whole loop. Pressure is never cleared after
                // it is created, so each frame's iterations start from what the previous frame
                // left.
                shaders.pressureProgram.apply {
                    GLES20.glUseProgram(program)
                    GLES20.glUniform2f(getUniform("texelSize"), texelX, texelY)
                    GLES20.glUniform1i(getUniform("uDivergence"), divergence.attach(0))
                    for (i in 0 until PRESSURE_ITERATIONS)
                    {
                        GLES20.glUniform1i(getUniform("uPressure"), pressure.read.attach(1))
                        blit(pressure.write.framebuffer)
                        pressure.swap()
                    }
                }

                // Reads the final pressure and velocity and writes the corrected velocity, which
                // the next frame's advection uses.
                shaders.gradientSubtractProgram.apply {
                    GLES20.glUseProgram(program)
                    GLES20.glUniform2f(getUniform("texelSize"), texelX, texelY)
                    GLES20.glUniform1i(getUniform("uPressure"), pressure.read.attach(0))
                    GLES20.glUniform1i(getUniform("uVelocity"), velocity.read.attach(1))
                    blit(velocity.write.framebuffer)
                    velocity.swap()
                }

                // Switches back to full surface size, because the copy pass draws the
                // simulation-sized dye onto the whole window.
                GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight)
                shaders.copyProgram.apply {
                    GLES20.glUseProgram(program)
                    GLES20.glUniform1i(getUniform("uTexture"), dye.read.attach(0))
                    blit(0)
                }
                // Shows the frame drawn into framebuffer 0 on the window surface.
                EGL14.eglSwapBuffers(fluid.eglDisplay, fluid.eglSurface)
            }

            // FRAME_MS minus the time elapsed since lastFrameTimeMs, with a floor of zero: 10 ms
            // elapsed gives a 6 ms delay, and 20 ms elapsed posts the next frame at once.
            val elapsed = System.currentTimeMillis() - fluid.lastFrameTimeMs
            fluid.handler?.postDelayed(FrameTask(fluid), Math.max(0L, FRAME_MS - elapsed))
        }
    }
}
