package jvm.internal

/**
 * Marker for containers of declarations, such as classes.
 */
public interface d
