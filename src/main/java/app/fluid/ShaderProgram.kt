/*
 * Builds a linked GLES 2.0 program from vertex and fragment source and maps each active uniform's
 * name to its location. All the work runs in the constructor, so a GL context must be current on
 * the calling thread. Compile and link failures are logged and leave program as 0 instead of
 * throwing.
 */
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
     * Throws NullPointerException when the name is missing from uniforms. This happens for names
     * that glGetActiveUniform did not report, such as a uniform the shader never reads.
     */
    fun getUniform(key: String): Int = uniforms.getOrDefault(key, null)!!

    init
    {
        // Compiles the given source into the shader; returns 0 on failure
        fun compileShader(shader: Int, source: String): Int
        {
            // The handle comes from glCreateShader, so 0 here means creation already failed. It is
            // logged and returned unchanged.
            var result = shader
            if (result == 0)
            {
                Log.log("could not create new shader")
            } else
            {
                GLES20.glShaderSource(result, source)
                GLES20.glCompileShader(result)

                val status = intArrayOf(0)
                GLES20.glGetShaderiv(result, GLES20.GL_COMPILE_STATUS, status, 0)
                if (status[0] == GLES20.GL_FALSE)
                {
                    GLES20.glDeleteShader(result)
                    Log.log("Compilation of shader failed")
                    result = 0
                }
            }
            return result
        }


        // Each glCreateShader handle is passed straight into compileShader. A failed compile comes
        // back as 0.
        val vs = compileShader(GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER), vertexSource)
        val fs = compileShader(GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER), fragmentSource)

        var programId = GLES20.glCreateProgram()
        if (programId == 0)
        {
            Log.log("Could not create new program")
        } else
        {
            GLES20.glAttachShader(programId, vs)
            GLES20.glAttachShader(programId, fs)
            GLES20.glLinkProgram(programId)

            val status = intArrayOf(0)
            GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, status, 0)
            // The info log is written whether linking succeeded or not.
            Log.log("Result of linking program:\n" + GLES20.glGetProgramInfoLog(programId))

            if (status[0] == GLES20.GL_FALSE)
            {
                GLES20.glDeleteProgram(programId)
                Log.log("Linking of program failed")
                programId = 0
            }
        }

        // The validation status is only logged and does not change program.
        GLES20.glValidateProgram(programId)
        val status = intArrayOf(0)
        GLES20.glGetProgramiv(programId, GLES20.GL_VALIDATE_STATUS, status, 0)
        Log.log("Result of validating program: ${status[0]}\nLog:${GLES20.glGetProgramInfoLog(programId)}")
        program = programId

        // These are heap buffers read from position 0. uniformCount.get() returns the count that
        // glGetProgramiv wrote.
        val uniformCount = IntBuffer.allocate(1)
        val size = IntBuffer.allocate(1)
        val type = IntBuffer.allocate(1)
        GLES20.glGetProgramiv(program, GLES20.GL_ACTIVE_UNIFORMS, uniformCount)
        // Uniforms are indexed 0 to count minus 1. A count of 0 leaves uniforms empty.
        for (i in 0 until uniformCount.get())
        {
            val name: String = GLES20.glGetActiveUniform(program, i, size, type)
            uniforms[name] = GLES20.glGetUniformLocation(program, name)
        }

        uniformCount.clear()
        size.clear()
        type.clear()
    }
}
