/*
 * Names the single generic interface a lambda's class implements; single() throws otherwise.
 */
package k

import c.g.c.g

object a {
    /**
     * Renders a lambda as the function type that its class implements, e.g. c.g.b.a_2<java.lang.String>.
     */
    fun a(lambda: g<*>): String = lambda.javaClass.genericInterfaces.single().toString()
}
