/*
 * Thread-safe lazy value: the first read runs the initializer under a lock, and _value holds f.a
 * until then.
 */
package c

import c.g.b.a_2
import java.io.Serializable
import kotlin.jvm.Volatile

class e<T>(initializer: a_2<out T>, lock: Any? = null) : Lazy<T>, Serializable {
    private var initializer: a_2<out T>? = initializer
    @Volatile private var _value: Any? = f.a
    private val lock = lock ?: this

    override val value: T
        get() {
            val _v1 = _value
            if (_v1 !== f.a) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            return synchronized(lock) {
                val _v2 = _value
                // Rechecked under the lock, since another thread may have stored a value while
                // this one waited.
                if (_v2 !== f.a) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                }
                else {
                    val typedValue = initializer!!()
                    _value = typedValue
                    // If the initializer throws, _value stays f.a and a later read retries it.
                    initializer = null
                    typedValue
                }
            }
        }

    override fun isInitialized(): Boolean = _value !== f.a

    override fun toString(): String = if (isInitialized())
        value.toString() else "Lazy value not initialized yet."

    /**
     * Serializes as b_2 built from the value, so writing this object forces initialization.
     */
    private fun writeReplace(): Any = b_2(value)
}
