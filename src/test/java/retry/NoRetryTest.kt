/*
 * Checks that NoRetry.INSTANCE never allows a retry, throws IllegalStateException when asked for a
 * delay or an update, and copies to itself.
 */
package retry

import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class NoRetryTest {

    @Test
    fun neverRetries() {
        val retry = NoRetry.INSTANCE
        assertFalse(retry.canRetry())
        assertThrows(IllegalStateException::class.java) { retry.getDelay() }
        assertThrows(IllegalStateException::class.java) { retry.update() }
        assertSame(retry, retry.copy())
    }
}
