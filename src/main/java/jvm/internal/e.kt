package jvm.internal

import kotlin.reflect.KCallable

/**
 * Joins KCallable and Function without declaring members of its own.
 */
public interface e<out R> : KCallable<R>, Function<R> {

}
