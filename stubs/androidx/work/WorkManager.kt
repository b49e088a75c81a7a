// Stand-in for androidx.work's WorkManager, which no reachable registry serves: only what the app
// calls. Work runs on the main Looper after its initial delay, so Robolectric's clock drives it.
package androidx.work

import android.content.Context
import android.os.Handler
import android.os.Looper

import kotlinx.coroutines.runBlocking

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

enum class ExistingWorkPolicy { REPLACE }

class WorkInfo(var state: State, var outputData: Data) {

    enum class State {
        ENQUEUED, RUNNING, SUCCEEDED, FAILED, CANCELLED;

        val isFinished: Boolean get() = this >= SUCCEEDED
    }
}

class WorkManager private constructor(private val context: Context) {

    private val handler = Handler(Looper.getMainLooper())
    private val works = HashMap<String, WorkInfo>()

    // REPLACE, the only policy here, cancels what the name holds, pending or running.
    fun enqueueUniqueWork(uniqueWorkName: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        cancelUniqueWork(uniqueWorkName)
        val work = WorkInfo(WorkInfo.State.ENQUEUED, Data(emptyMap()))
        works[uniqueWorkName] = work
        handler.postDelayed({ run(work, request) }, work, request.initialDelayMillis)
    }

    fun cancelUniqueWork(uniqueWorkName: String) {
        val work = works[uniqueWorkName] ?: return
        handler.removeCallbacksAndMessages(work)
        if (!work.state.isFinished) work.state = WorkInfo.State.CANCELLED
    }

    // Output data stays empty until a work finishes.
    fun getWorkInfosForUniqueWork(uniqueWorkName: String): Future<List<WorkInfo>> =
        CompletableFuture.completedFuture(listOfNotNull(works[uniqueWorkName]?.run { WorkInfo(state, outputData) }))

    private fun run(work: WorkInfo, request: OneTimeWorkRequest) {
        work.state = WorkInfo.State.RUNNING
        val worker = request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters(request.inputData))
        // runBlocking makes doWork run to completion on the main thread before the looper moves
        // on, whereas the real WorkManager runs a CoroutineWorker on a background dispatcher.
        val result = runBlocking { worker.doWork() }
        // A run cancelled meanwhile, even by itself, stays cancelled and its result is ignored.
        if (work.state == WorkInfo.State.RUNNING) {
            work.state = result.state
            work.outputData = result.outputData
        }
    }

    companion object {
        private var instance: WorkManager? = null

        // One for the process, that is for its application.
        fun getInstance(context: Context): WorkManager {
            val application = context.applicationContext
            return instance?.takeIf { it.context === application } ?: WorkManager(application).also { instance = it }
        }
    }
}
