/*
 * JUnit rule and static entry point for the stub server. Both routes end in a reflective call to
 * the server's static start method. lastCode reads back the code the server made for a phone.
 */
package ru.fenretia.talnoria

import org.junit.rules.ExternalResource

/**
 * Starts the stub server (stubs/server, the stand-in for the app's backend) once per JVM:
 * `@get:Rule val server = StubServerRule()`, or `StubServerRule.start()`.
 *
 * The server is loaded through the system class loader, outside Robolectric's sandbox, so every
 * test class of the JVM talks to the same server and the same state.
 */
class StubServerRule : ExternalResource() {
    override fun before() {
        start()
    }

    companion object {
        /**
         * Resolved once, lazily; if the system class loader cannot find the class, the test's own
         * loader is tried instead.
         */
        private val server: Class<*> by lazy {
            try {
                Class.forName("stubserver.StubServer", true, ClassLoader.getSystemClassLoader())
            } catch (e: ClassNotFoundException) {
                Class.forName("stubserver.StubServer", true, StubServerRule::class.java.classLoader)
            }
        }

        @JvmStatic
        fun start() {
            // A static method, hence the null receiver.
            server.getMethod("start").invoke(null)
        }

        /** The 4-digit code the server "phoned" to [phone] (digits only) in sendVerifyCall. */
        @JvmStatic
        fun lastCode(phone: String): String? = server.getMethod("lastCode", String::class.java).invoke(null, phone) as String?
    }
}
