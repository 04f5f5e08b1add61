package app.random.impl

import random.PlatformRandomBase
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * Random source backed by the current thread's [ThreadLocalRandom].
 */
class ThreadLocalRandomSource : PlatformRandomBase() {
    /**
     * A getter rather than a stored field, so each access returns the calling thread's own
     * generator.
     */
    override val impl: Random
        get() = ThreadLocalRandom.current()
}
