package app.fluid

import android.opengl.GLES20
import androidx.collection.ArrayMap
import app.util.Log
import java.nio.IntBuffer

class ShaderProgram(vertexSource: String, fragmentSource: String)
{
    val program: Int
    val uniforms: ArrayMap<String, Int?> = ArrayMap()

    /**
     * Throws NullPointerException for any name that is not among the program's active uniforms.
     */
    fun getUniform(key: String): Int = uniforms.getOrDefault(key, null)!!

    init
    {
        // Compiles the given source into the shader; returns 0 on failure
        fun _glCompileShader(tvs: Int, source: String): Int
        {
            var result = tvs
            if (result == 0)
            {
                result = 0
                Log.log("could not create new shader")
            } else
            {
                GLES20.glShaderSource(result, source)
                GLES20.glCompileShader(result)

                val tmp = intArrayOf(0)
                GLES20.glGetShaderiv(result, GLES20.GL_COMPILE_STATUS, tmp, 0)
                if (tmp[0] == 0)
                {
                    GLES20.glDeleteShader(result)
                    Log.log("Compilation of shader failed")
                    result = 0
                }
            }
            return result
        }


        val tvs: Int = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER)
        val vs = _glCompileShader(tvs, vertexSource)
        val tfs: Int = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)
        val fs = _glCompileShader(tfs, fragmentSource)

        var trs = GLES20.glCreateProgram()
        if (trs == 0)
        {
            Log.log("Could not create new program")
            trs = 0
        } else
        {
            GLES20.glAttachShader(trs, vs)
            GLES20.glAttachShader(trs, fs)
            GLES20.glLinkProgram(trs)

            val tmp = intArrayOf(0)
            GLES20.glGetProgramiv(trs, GLES20.GL_LINK_STATUS, tmp, 0)
            // The info log is written whether linking succeeded or not.
            Log.log("Result of linking program:\n" + GLES20.glGetProgramInfoLog(trs))

            if (tmp[0] == 0)
            {
                GLES20.glDeleteProgram(trs)
                Log.log("Linking of program failed")
                trs = 0
            }
        }

        // The validation result is only logged and construction goes on, so program may hold 0
        // after a create or link failure.
        GLES20.glValidateProgram(trs)
        val tmp = intArrayOf(0)
        GLES20.glGetProgramiv(trs, GLES20.GL_VALIDATE_STATUS, tmp, 0)
        Log.log("Result of validating program: ${tmp[0]}\nLog:${GLES20.glGetProgramInfoLog(trs)}")
        if (tmp[0] == GLES20.GL_FALSE)
        {
        }
        program = trs

        val length = IntBuffer.allocate(1)
        val size = IntBuffer.allocate(1)
        val type = IntBuffer.allocate(1)
        // Caches each active uniform's location by name so later draws can look it up by string.
        GLES20.glGetProgramiv(program, GLES20.GL_ACTIVE_UNIFORMS, length)
        for (i in 0 until length.get())
        {
            val name: String = GLES20.glGetActiveUniform(program, i, size, type)
            uniforms[name] = GLES20.glGetUniformLocation(program, name)
        }

        length.clear()
        size.clear()
        type.clear()
    }
}
