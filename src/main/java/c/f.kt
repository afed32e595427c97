/*
 * Holds one plain Any instance, equal only to itself, created when f loads.
 */
package c

/**
 * Holds the sentinel that marks a lazy value as not computed yet.
 */
object f {
    val a = Any()
}
