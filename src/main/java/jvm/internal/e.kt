package jvm.internal

/**
 * Joins b_2 and c.a_2 without declaring members of its own.
 */
public interface e<out R> : b_2<R>, c.a_2<R> {

}
