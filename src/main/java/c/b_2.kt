/*
 * Wraps a value given at construction as a Lazy that always reports itself initialized.
 */
package c

import java.io.Serializable

/**
 * A lazy value that is already there, as c.e serializes itself.
 */
class b_2<out T>(override val value: T) : Lazy<T>, Serializable {
    override fun isInitialized(): Boolean = true
}
