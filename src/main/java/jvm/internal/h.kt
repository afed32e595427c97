/*
 * Marker interface that extends a_2 and declares no members.
 */
package jvm.internal

public interface h : a_2
