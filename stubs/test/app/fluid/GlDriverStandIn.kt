// Stand-in for the GL driver (there is no GPU here): a Robolectric shadow of GLES20, registered in
// robolectric.properties. It hands out ids, compiles and links every program, reports as a
// program's active uniforms the `uniform` declarations of its shaders' sources, draws no pixel,
// and records each draw: the program in use, the framebuffer bound and the uniform values set.
package app.fluid

import android.opengl.GLES20
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.nio.IntBuffer

@Implements(GLES20::class)
class GlDriverStandIn {
    class Draw(val program: Int, val framebuffer: Int, val uniforms: Map<String, FloatArray>)

    companion object {
        /** Every draw so far, oldest first. */
        val draws: MutableList<Draw> = java.util.Collections.synchronizedList(ArrayList())

        private var nextId = 1
        private val sources = HashMap<Int, String>()
        private val shadersOf = HashMap<Int, MutableList<Int>>()
        private val uniformsOf = HashMap<Int, List<String>>()
        private val values = HashMap<Int, HashMap<String, FloatArray>>()
        private var program = 0
        private var framebuffer = 0
        /**
         * Unlike a real linker, this reports declared but unused uniforms too, and misses
         * declarations with a precision qualifier or an array size.
         */
        private val uniformPattern = Regex("""uniform\s+\w+\s+(\w+)\s*;""")

        @Synchronized
        private fun newIds(n: Int, ids: IntArray, offset: Int) {
            for (i in 0 until n) ids[offset + i] = nextId++
        }

        @Synchronized
        private fun set(location: Int, vararg value: Float) {
            val name = uniformsOf[program]?.getOrNull(location) ?: return
            values.getOrPut(program) { HashMap() }[name] = value
        }

        @JvmStatic @Implementation @Synchronized
        fun glCreateShader(type: Int): Int = nextId++

        @JvmStatic @Implementation @Synchronized
        fun glShaderSource(shader: Int, source: String) {
            sources[shader] = source
        }

        @JvmStatic @Implementation
        fun glGetShaderiv(shader: Int, pname: Int, params: IntArray, offset: Int) {
            // Every pname gets GL_TRUE, unlike a driver that answers the parameter asked.
            params[offset] = GLES20.GL_TRUE
        }

        @JvmStatic @Implementation @Synchronized
        fun glCreateProgram(): Int = nextId++

        @JvmStatic @Implementation @Synchronized
        fun glAttachShader(program: Int, shader: Int) {
            shadersOf.getOrPut(program) { ArrayList() }.add(shader)
        }

        @JvmStatic @Implementation @Synchronized
        fun glLinkProgram(program: Int) {
            uniformsOf[program] = shadersOf[program].orEmpty()
                .flatMap { uniformPattern.findAll(sources[it].orEmpty()).map { m -> m.groupValues[1] }.toList() }
                .distinct()
        }

        @JvmStatic @Implementation
        fun glGetProgramiv(program: Int, pname: Int, params: IntArray, offset: Int) {
            // Always GL_TRUE for any pname, unlike a real driver.
            params[offset] = GLES20.GL_TRUE
        }

        @JvmStatic @Implementation @Synchronized
        fun glGetProgramiv(program: Int, pname: Int, params: IntBuffer) {
            // Other pnames leave the buffer untouched, where a driver would answer them.
            if (pname == GLES20.GL_ACTIVE_UNIFORMS) params.put(0, uniformsOf[program].orEmpty().size)
        }

        @JvmStatic @Implementation
        fun glGetProgramInfoLog(program: Int): String = ""

        @JvmStatic @Implementation @Synchronized
        fun glGetActiveUniform(program: Int, index: Int, size: IntBuffer, type: IntBuffer): String =
            uniformsOf.getValue(program)[index]

        @JvmStatic @Implementation @Synchronized
        fun glGetUniformLocation(program: Int, name: String): Int = uniformsOf[program].orEmpty().indexOf(name)

        @JvmStatic @Implementation
        fun glGenTextures(n: Int, textures: IntArray, offset: Int) = newIds(n, textures, offset)

        @JvmStatic @Implementation
        fun glGenFramebuffers(n: Int, framebuffers: IntArray, offset: Int) = newIds(n, framebuffers, offset)

        @JvmStatic @Implementation
        fun glGenBuffers(n: Int, buffers: IntArray, offset: Int) = newIds(n, buffers, offset)

        @JvmStatic @Implementation @Synchronized
        fun glUseProgram(program: Int) {
            this.program = program
        }

        @JvmStatic @Implementation @Synchronized
        fun glBindFramebuffer(target: Int, framebuffer: Int) {
            this.framebuffer = framebuffer
        }

        @JvmStatic @Implementation
        fun glUniform1i(location: Int, x: Int) = set(location, x.toFloat())

        @JvmStatic @Implementation
        fun glUniform1f(location: Int, x: Float) = set(location, x)

        @JvmStatic @Implementation
        fun glUniform2f(location: Int, x: Float, y: Float) = set(location, x, y)

        @JvmStatic @Implementation
        fun glUniform3f(location: Int, x: Float, y: Float, z: Float) = set(location, x, y, z)

        @JvmStatic @Implementation @Synchronized
        fun glDrawElements(mode: Int, count: Int, type: Int, offset: Int) {
            draws.add(Draw(program, framebuffer, HashMap(values[program].orEmpty())))
        }
    }
}
