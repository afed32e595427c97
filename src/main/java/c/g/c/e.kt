package c.g.c

/**
 * Declares no members. It only narrows Function to R.
 */
interface e<out R> : Function<R>
