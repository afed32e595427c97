package c.g.c

import java.io.Serializable

/**
 * Base class for implementing Functions with arbitrary arguments count.
 */
abstract class g<out R>(public val arity : Int) : e<R>, Serializable {

    /**
     * The text comes from k.a.a, not from the arity field.
     */
    override fun toString(): String = k.a.a(this)
}
