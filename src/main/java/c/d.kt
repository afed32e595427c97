package c

/**
 * A value that may be computed on first access.
 */
interface d<out T> {
    val value: T
}
