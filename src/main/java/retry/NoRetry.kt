/*
 * A singleton Retry that never allows a retry, so asking it for a delay or an update throws
 * IllegalStateException.
 */
package retry

class NoRetry private constructor() : Retry {

    override fun canRetry(): Boolean = false

    override fun getDelay(): Int {
        throw IllegalStateException("Should not retrieve delay as canRetry is: ${canRetry()}")
    }

    override fun update(): Retry {
        throw IllegalStateException("Should not update as canRetry is: ${canRetry()}")
    }

    /**
     * Returning the same instance works because this class holds no state to copy.
     */
    override fun copy(): Retry = this

    companion object {
        @JvmField
        val INSTANCE: NoRetry = NoRetry()
    }
}
