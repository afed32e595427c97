package jvm.internal

/**
 * Represents a visibility of a Kotlin declaration.
 */
public enum class i {
    /**
     * Declaration order fixes the ordinals, from PUBLIC at 0 to PRIVATE at 3.
     */
    PUBLIC,

    PROTECTED,

    INTERNAL,

    PRIVATE;


}
