/*
 * Function type with no parameters, called directly to produce R.
 */
package c.g.b

interface a_2<out R> : Function<R> {

    /**
     * Returns value.
     */
    operator fun invoke(): R
}
