/*
 * Exercises the fluid renderer through the live wallpaper engine, the preview view and its tasks
 * under Robolectric, checking recorded draws rather than pixels. frame drains the render thread's
 * looper, moves the clock past one frame period and returns only the draws made in that frame, so
 * the tests alternate touch events with frame calls. The tests check which programs draw, where
 * splats land in normalized coordinates, that splats stop after touch up, and that destroying the
 * surface ends the thread and releases the context.
 */
package app.fluid

import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import org.robolectric.RuntimeEnvironment
import com.lantatec.opengl.gles.SV
import com.lantatec.opengl.services.LiveWallPaperService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FluidTest {
    /**
     * Builds a single-pointer event at time zero with no modifier keys.
     */
    private fun touch(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0)

    /** Lets the render thread run one more frame and returns its draws. */
    private fun frame(fluid: FluidRenderThread): List<GlDriverStandIn.Draw> {
        // The first idle runs any tasks already queued, such as pointer updates, before the list
        // is cleared, so their draws are not counted.
        shadowOf(fluid.looper).idle()
        GlDriverStandIn.draws.clear()
        // 17 ms passes the 16 ms FRAME_MS delay, so the pending frame task becomes due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(17))
        shadowOf(fluid.looper).idle()
        return ArrayList(GlDriverStandIn.draws)
    }

    /**
     * Splat draws are identified by the splat program's id.
     */
    private fun splats(fluid: FluidRenderThread, draws: List<GlDriverStandIn.Draw>) =
        draws.filter { it.program == fluid.shaders!!.splatProgram.program }

    private fun assertPoint(x: Float, y: Float, draw: GlDriverStandIn.Draw) {
        assertEquals(x, draw.uniforms.getValue("point")[0], 1e-6f)
        assertEquals(y, draw.uniforms.getValue("point")[1], 1e-6f)
    }

    private fun assertReleased(fluid: FluidRenderThread, destroy: () -> Unit) {
        assertNotNull(fluid.eglContext)
        destroy()
        // The join is bounded at 5 seconds so a thread that never quits fails the isAlive check
        // instead of hanging the test.
        fluid.join(5000)
        assertFalse(fluid.isAlive)
        assertEquals(EGL14.EGL_NO_CONTEXT, fluid.eglContext)
    }

    /**
     * The draw list is shared by all tests, so each test starts with it empty.
     */
    @Before
    fun clear() = GlDriverStandIn.draws.clear()

    @Test
    fun wallpaperDrawsTheFluidAndSplatsWhereTheFingerMoves() {
        val service = Robolectric.setupService(LiveWallPaperService::class.java)
        val engine = service.onCreateEngine()
        val holder = engine.surfaceHolder
        engine.onSurfaceCreated(holder)
        // A 1080×1920 surface gives texel sizes of 1/540 and 1/960 below, so the simulation grid
        // is half the surface size on each axis.
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920)
        val fluid = service.renderThread!!
        // The first frame builds the targets; only draws from later frames are checked.
        frame(fluid)
        val shaders = fluid.shaders!!

        engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100f, 200f))
        engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130f, 200f))
        val draws = frame(fluid)
        val programs = with(shaders) {
            listOf(copyProgram, splatProgram, advectionProgram, divergenceProgram, curlProgram,
                vorticityProgram, pressureProgram, gradientSubtractProgram).map { it.program }.toSet()
        }
        // A frame with a splat uses every program at least once, and the copy to framebuffer 0
        // comes last.
        assertEquals(programs, draws.map { it.program }.toSet())
        assertEquals(shaders.copyProgram.program, draws.last().program)
        assertEquals(0, draws.last().framebuffer)
        val texel = draws.first { it.program == shaders.advectionProgram.program }.uniforms.getValue("texelSize")
        assertEquals(1f / 540, texel[0], 1e-9f)
        assertEquals(1f / 960, texel[1], 1e-9f)

        // Destructuring takes the first two splat draws in runRender's order: velocity first, then
        // dye.
        val (velocity, dye) = splats(fluid, draws)
        assertPoint(130f / 1080, 1f - 200f / 1920, velocity)
        assertPoint(130f / 1080, 1f - 200f / 1920, dye)
        // A 30 px move to the right gives a velocity color x of 300, and no vertical movement
        // gives y = 0.
        assertEquals(300f, velocity.uniforms.getValue("color")[0], 1e-6f)
        assertEquals(0f, velocity.uniforms.getValue("color")[1], 1e-6f)
        assertTrue(dye.uniforms.getValue("color").all { it in 0f..1f })
        // The frame after that has no splats, because the point was marked inactive after
        // splatting.
        assertTrue(splats(fluid, frame(fluid)).isEmpty())

        // After touch up, moving the pointer still draws frames but adds no splat.
        engine.onTouchEvent(touch(MotionEvent.ACTION_UP, 130f, 200f))
        engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 160f, 200f))
        val after = frame(fluid)
        assertTrue(after.isNotEmpty())
        assertTrue(splats(fluid, after).isEmpty())

        assertReleased(fluid) { engine.onSurfaceDestroyed(holder) }
    }

    @Test
    fun eachWallpaperEngineFeedsItsOwnThread() {
        val service = Robolectric.setupService(LiveWallPaperService::class.java)
        val home = service.onCreateEngine()
        home.onSurfaceCreated(home.surfaceHolder)
        // The thread is taken after the home engine creates its surface; creating and destroying a
        // preview engine afterwards must not stop it.
        val fluid = service.renderThread!!
        val preview = service.onCreateEngine()
        preview.onSurfaceCreated(preview.surfaceHolder)
        preview.onSurfaceDestroyed(preview.surfaceHolder)

        home.onSurfaceChanged(home.surfaceHolder, PixelFormat.RGBA_8888, 1080, 1920)
        frame(fluid)
        home.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100f, 200f))
        home.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130f, 200f))
        // One pointer gives two splats, one for velocity and one for dye.
        assertEquals(2, splats(fluid, frame(fluid)).size)
        assertReleased(fluid) { home.onSurfaceDestroyed(home.surfaceHolder) }
    }

    @Test
    fun previewViewDrawsAndTakesTouches() {
        val view = SV(RuntimeEnvironment.getApplication())
        // The holder is overridden so that getSurface returns a real Surface that EGL can wrap.
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun getSurface() = Surface(SurfaceTexture(0))
        }
        view.surfaceCreated(holder)
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 200, 400)
        // The preview's renderer is a private field, so reflection reads it.
        val field = SV::class.java.getDeclaredField("renderer").apply { isAccessible = true }
        val fluid = field.get(view) as FluidRenderThread
        frame(fluid)

        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 20f, 40f))
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50f, 40f))
        val draws = frame(fluid)
        assertEquals(0, draws.last().framebuffer)
        // (50, 40) on a 200×400 view maps to (0.25, 0.9).
        assertPoint(50f / 200, 1f - 40f / 400, splats(fluid, draws).first())

        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 50f, 40f))
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 80f, 40f))
        assertTrue(splats(fluid, frame(fluid)).isEmpty())

        assertReleased(fluid) { view.surfaceDestroyed(holder) }
    }

    @Test(expected = NullPointerException::class)
    fun unknownUniformThrows() {
        // copyProgram declares no "point" uniform, so the lookup is expected to throw.
        Shaders().copyProgram.getUniform("point")
    }

    @Test
    fun pointersBeyondTheSlotsAreIgnored() {
        val fluid = FluidRenderThread(RuntimeEnvironment.getApplication(), Surface(SurfaceTexture(0)))
        // 11 pointers for 10 slots; pointer i sits at x = 10·i.
        val count = fluid.touchPoints.size + 1
        val ids = Array(count) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(count) { MotionEvent.PointerCoords().apply { x = 10f * it; y = 5f } }
        val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, count, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        PointerTask(fluid, event).run()
        // The last slot, index 9, holds x = 90, and pointer 10 at x = 100 is dropped.
        assertEquals(10f * (count - 2), fluid.touchPoints.last().x)
    }
}
