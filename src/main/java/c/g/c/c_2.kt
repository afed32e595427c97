package c.g.c

import a.r.z

/**
 * Class reference used where Kotlin reflection is not available.
 */
class c_2(val jClass: Class<*>) : jvm.internal.c_2<Any>, b_2 {
    /**
     * Equality and hashCode both go through z.a, so they stay consistent.
     */
    override fun equals(other: Any?): Boolean =
        other is c_2 && z.a(this) == z.a(other)

    override fun hashCode(): Int = z.a(this).hashCode()

    override fun toString(): String = "$jClass (Kotlin reflection is not available)"
}
