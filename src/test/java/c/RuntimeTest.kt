/*
 * Checks three runtime helpers: a lazy value that computes once under concurrent first access and
 * serializes as its value, class references that treat a primitive and its wrapper as equal, and
 * lambda text that names the function type.
 */
package c

import c.g.b.a_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class RuntimeTest {
    @Test
    fun lazyValueComputesOnceAcrossThreadsAndSerializesAsItsValue() {
        val calls = AtomicInteger()
        // The latch releases all four tasks together, so they race on the first read of value.
        val start = CountDownLatch(1)
        val lazy = e(object : a_2<String> {
            override fun invoke(): String {
                // The 50 ms sleep keeps the computation in progress long enough for the other
                // readers to arrive while it runs.
                Thread.sleep(50)
                return "value" + calls.incrementAndGet()
            }
        })
        assertFalse(lazy.isInitialized())
        assertEquals("Lazy value not initialized yet.", lazy.toString())

        val pool = Executors.newFixedThreadPool(4)
        val results = (1..4).map { pool.submit<String> { start.await(); lazy.value } }
        start.countDown()
        // All four readers get "value1", so none of them saw a second computation.
        assertEquals(List(4) { "value1" }, results.map { it.get(5, TimeUnit.SECONDS) })
        pool.shutdown()
        assertEquals(1, calls.get())
        assertTrue(lazy.isInitialized())
        assertEquals("value1", lazy.toString())

        // After deserialization the object is a b_2 holding the computed value, not a lazy that
        // would compute again.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(lazy) }.toByteArray()
        val read = ObjectInputStream(ByteArrayInputStream(bytes)).readObject() as Lazy<*>
        assertTrue(read is b_2<*>)
        assertEquals("value1", read.value)
    }

    @Test
    fun classReferencesMatchPrimitivesWithTheirWrappers() {
        val primitive = c.g.c.c_2(Int::class.javaPrimitiveType!!)
        val wrapper = c.g.c.c_2(java.lang.Integer::class.java)
        // The primitive int class and Integer compare equal and hash alike, while String stays
        // distinct.
        assertEquals(primitive, wrapper)
        assertEquals(primitive.hashCode(), wrapper.hashCode())
        assertNotEquals(primitive, c.g.c.c_2(String::class.java))
    }

    class Greeting : c.g.c.g<String>(0), a_2<String> {
        override fun invoke() = "hello"
    }

    @Test
    fun lambdaTextIsItsFunctionType() {
        // The text comes from the interface Greeting implements, not from Greeting's own class
        // name.
        assertEquals("c.g.b.a_2<java.lang.String>", Greeting().toString())
    }
}
