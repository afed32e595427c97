package jvm.internal

/**
 * Marker for elements that may carry annotations.
 */
public interface a_2
