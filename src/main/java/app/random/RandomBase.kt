package app.random

import java.io.Serializable
import platform.DefaultRandomSource

/**
 * Base class for a pseudorandom number generator producing integers, optionally bounded.
 */

public abstract class RandomBase {
    /** Generate a next random integer. */
    public abstract fun nextInt(): Int

    /** Get a pseudorandom non-negative integer less than the given [until] value. */
    public abstract fun nextInt(until: Int): Int

    /** Delegates to the platform default implementation. */
    public companion object Companion : RandomBase(), Serializable {
        /**
         * Resolved once when the companion initialises. Every call on the companion forwards to
         * this instance.
         */
        private val defaultImpl: RandomBase = DefaultRandomSource.impl.defaultRandom()

        /** Generate a next random integer. */
        override fun nextInt(): Int = defaultImpl.nextInt()

        /** Get a pseudorandom non-negative integer less than the given [until] value. */
        override fun nextInt(until: Int): Int = defaultImpl.nextInt(until)
    }
}
