/*
 * Generic marker interface that combines d and a_2 and has no members.
 */
package jvm.internal

public interface c_2<T : Any> : d, a_2 {

}
