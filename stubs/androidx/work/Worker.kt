// Stand-in for androidx.work's workers, work requests and Data, which no reachable registry
// serves: only what the app calls. WorkManager.kt beside this file runs them.
package androidx.work

import android.app.Notification
import android.content.Context

import java.util.concurrent.TimeUnit

enum class OutOfQuotaPolicy { RUN_AS_NON_EXPEDITED_WORK_REQUEST }

class Data(private val values: Map<String, Any?>) {

    fun getString(key: String): String? = values[key] as? String

    fun getLong(key: String, defaultValue: Long): Long = values[key] as? Long ?: defaultValue

    class Builder {
        private val values = HashMap<String, Any?>()

        fun putString(key: String, value: String?) = apply { values[key] = value }

        fun putLong(key: String, value: Long) = apply { values[key] = value }

        fun build() = Data(HashMap(values))
    }
}

class WorkerParameters(val inputData: Data)

abstract class ListenableWorker(val applicationContext: Context, params: WorkerParameters) {

    val inputData: Data = params.inputData

    class Result private constructor(val state: WorkInfo.State, val outputData: Data) {

        companion object {
            fun success() = Result(WorkInfo.State.SUCCEEDED, Data(emptyMap()))

            fun failure() = Result(WorkInfo.State.FAILED, Data(emptyMap()))
        }
    }
}

abstract class CoroutineWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {

    abstract suspend fun doWork(): Result

    // Expedited work asks for it before Android 12; nothing here runs that case.
    open suspend fun getForegroundInfo(): ForegroundInfo = throw IllegalStateException("Not implemented")
}

class ForegroundInfo(val notificationId: Int, val notification: Notification)

class OneTimeWorkRequest(
    val workerClass: Class<out CoroutineWorker>,
    val inputData: Data,
    val initialDelayMillis: Long
) {

    class Builder(private val workerClass: Class<out CoroutineWorker>) {
        private var inputData = Data(emptyMap())
        private var initialDelayMillis = 0L

        fun setInputData(inputData: Data) = apply { this.inputData = inputData }

        // No quota holds a run back here.
        fun setExpedited(policy: OutOfQuotaPolicy) = this

        /**
         * The tag is dropped here, unlike the real WorkManager, where tags let work be queried or
         * cancelled by tag.
         */
        fun addTag(tag: String) = this

        fun setInitialDelay(duration: Long, timeUnit: TimeUnit) = apply { initialDelayMillis = timeUnit.toMillis(duration) }

        fun build() = OneTimeWorkRequest(workerClass, inputData, initialDelayMillis)
    }
}

inline fun <reified W : CoroutineWorker> OneTimeWorkRequestBuilder() = OneTimeWorkRequest.Builder(W::class.java)
