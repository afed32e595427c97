package c.g.c

/**
 * Declares no members. It only narrows c.a_2 to R.
 */
interface e<out R> : c.a_2<R>
