package c

/**
 * Marker for function types; R is what the function yields.
 */
interface a_2<out R>
