package jvm.internal

/**
 * Represents a property read with one receiver.
 *
 * @param T the receiver type.
 * @param R property's type
 */
public interface g<T, out R> : f<R>, c.g.b.b_2<T, R> {

    /**
     * Retrieves the value of this property with the given receiver.
     */
    public fun get(receiver: T): R

    /**
     * Returns the delegate of this property for the given receiver.
     */
    public fun getDelegate(receiver: T): Any?

    /**
     * Returns a getter of this property.
     */
    val getter: a_2<T, R>

    /**
     * Represents a property accessor with a getter.
     */
    public interface a_2<T, out R> : f.b_2<R>, c.g.b.b_2<T, R>
}
