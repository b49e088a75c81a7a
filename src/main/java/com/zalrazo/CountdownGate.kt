/*
 * Keeps an in-memory enabled flag in front of CountdownWorker. scheduleOrCancel either clears the
 * flag and cancels the work and its notification, or sets the flag and schedules the countdown.
 * restoreCountdown does nothing while the flag is cleared.
 */
package com.zalrazo

import android.content.Context

import androidx.work.WorkManager

abstract class CountdownGate {

    companion object {
        /**
         * This is held only in the companion object, so it starts as true again whenever the
         * process restarts.
         */
        private var mEnabled = true

        fun scheduleOrCancel(context: Context, wearTime: String, todayWearTime: String, enabled: Boolean) {
            if (!enabled) {
                disableWork(context)
                return
            }

            mEnabled = true

            CountdownWorker.scheduleWork(context, wearTime, todayWearTime)
        }

        fun disableWork(context: Context) {
            mEnabled = false
            CountdownWorker.cancelWork(context)
        }

        fun restoreCountdown(context: Context) {
            if (!mEnabled) return

            // Look up the existing countdown work
            val workManager = WorkManager.getInstance(context)
            // get() blocks the caller until WorkManager returns the work list for the unique name
            // CountdownWorker enqueues under.
            val workInfos = workManager.getWorkInfosForUniqueWork("countdown_work").get()

            // Reschedule from the work's output data while it has not finished
            if (workInfos.isNotEmpty() && !workInfos[0].state.isFinished) {
                val outputData = workInfos[0].outputData
                val wearTime = outputData.getString("wearTime") ?: return
                val todayWearTime = outputData.getString("todayWearTime") ?: return
                CountdownWorker.scheduleWork(context, wearTime, todayWearTime)
            }
        }
    }
}
