/*
 * Returns the Java class behind a reference, boxed, so a primitive type becomes its wrapper.
 */
package a.r

import c.g.c.c_2

object z {
    /**
     * The Java class of the reference; a primitive class gives its wrapper, so int gives Integer.
     */
    fun a(reference: c_2): Class<*> = reference.jClass.kotlin.javaObjectType
}
