/*
 * Plain JUnit tests without an Android host. Each socket that TlsSocketFactory makes enables only
 * TLSv1.2, and CompositeCondition is an OR of its children that is false when it has none.
 * IntUtils compares and decrements but throws NullPointerException on zero.
 */
package calls

import conditions.CompositeCondition
import conditions.Condition
import lorrelio.IntUtils
import net.jalvovia.TlsSocketFactory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ServerSocket
import java.net.Socket
import javax.net.ssl.SSLSocket

class PlainCallsTest {
    @Test
    fun tlsSocketsEnableOnlyTls12() {
        val factory = TlsSocketFactory()
        // Port 0 picks a free local port, which gives the connecting sockets something to reach.
        ServerSocket(0).use { server ->
            val port = server.localPort
            listOf(
                factory.createSocket(),
                factory.createSocket("localhost", port),
                factory.createSocket(Socket("localhost", port), "localhost", port, true),
            ).forEach { socket ->
                assertArrayEquals(arrayOf("TLSv1.2"), (socket as SSLSocket).enabledProtocols)
                socket.close()
            }
        }
    }

    @Test
    fun compositeConditionIsOrOfEveryChild() {
        var evaluated = 0
        fun child(value: Boolean) = Condition { evaluated++; value }
        val condition = CompositeCondition()
        assertFalse(condition.evaluate())
        condition.children.addAll(listOf(child(true), child(false)))
        assertTrue(condition.evaluate())
        // Both children ran, so evaluation does not stop at the first true child.
        assertEquals(2, evaluated)
        // Once the true child is replaced, every child is false, and so is the result.
        condition.children[0] = child(false)
        assertFalse(condition.evaluate())
    }

    @Test
    fun intUtilsCompareAndDecrementButRejectZero() {
        assertTrue(IntUtils.isEqual(3, 3))
        assertFalse(IntUtils.isEqual(3, 4))
        assertEquals(-2, IntUtils.decrement(-1))
        // Zero throws even when both sides are equal.
        assertThrows(NullPointerException::class.java) { IntUtils.isEqual(0, 0) }
        assertThrows(NullPointerException::class.java) { IntUtils.decrement(0) }
    }
}
