/*
 * Retry policy contract: may retry, delay, and updated or copied policies.
 */
package retry

interface Retry {

    fun canRetry(): Boolean

    fun getDelay(): Int

    fun update(): Retry

    fun copy(): Retry
}
