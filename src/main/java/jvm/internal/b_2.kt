package jvm.internal

/**
 * Marker for callables, functions and properties, that yield R.
 */
public interface b_2<out R> : a_2
