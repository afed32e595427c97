/*
 * Two wrappers choose the log level: log writes at info and debug at debug.
 */
package app.util

/**
 * The app's log, written to android.util.Log under one tag.
 */
object Log {
    private const val TAG = "FluidWallpaper"

    fun log(message: String) {
        android.util.Log.i(TAG, message)
    }

    fun debug(message: String) {
        android.util.Log.d(TAG, message)
    }
}
