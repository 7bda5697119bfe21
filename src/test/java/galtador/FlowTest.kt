/*
 * Checks the behaviour of the flow builder used here. Values reach the collector in order even
 * when it suspends, and emit is refused when it is called from another coroutine or after the
 * collector has thrown.
 */
package galtador

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FlowTest {
    @Test
    fun valuesReachTheCollectorInOrderAlsoWhenItSuspends() = runBlocking {
        val collected = mutableListOf<Int>()
        flow { (1..3).forEach { emit(it) } }.collect {
            delay(10)
            collected.add(it)
        }
        assertEquals(listOf(1, 2, 3), collected)
    }

    @Test
    fun emissionFromAnotherCoroutineIsRefused() {
        assertThrows(IllegalStateException::class.java) {
            // The emit runs under another dispatcher and job than the runBlocking coroutine that
            // collects, so it has to throw IllegalStateException.
            runBlocking { flow { withContext(Dispatchers.Default) { emit(1) } }.collect {} }
        }
    }

    @Test
    fun emissionAfterTheCollectorFailedIsRefused() {
        val refused = assertThrows(IllegalStateException::class.java) {
            runBlocking {
                flow {
                    try {
                        emit(1)
                    } catch (e: ArithmeticException) {
                        // emit(1) rethrew the collector's ArithmeticException, and emitting again
                        // after catching it must be refused with a message that contains that
                        // exception's text.
                        emit(2)
                    }
                }.collect { throw ArithmeticException("collector failed") }
            }
        }
        assertTrue(refused.message!!.contains("collector failed"))
    }
}
