package jvm.internal

import kotlin.reflect.KCallable

public interface f<out R> : KCallable<R> {

    /**
     * Read-only flags that every implementation must supply.
     */
    public val isConst: Boolean
    public val isLateinit: Boolean

    /**
     * Represents an accessor of a property.
     */
    public interface a_2<out R>

    /**
     * Represents a property getter.
     */
    public interface b_2<out R> : a_2<R>, e<R>
}
