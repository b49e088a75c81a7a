/*
 * Runs a countdown as an ongoing, silent notification. scheduleWork turns a duration string into a
 * fixed end time and enqueues the first run under the unique name "countdown_work". Each doWork
 * run posts the notification with the time left. Until the end time passes, it then enqueues a
 * copy of itself one second later under the same name. Because every run recomputes the remaining
 * time from the clock and the stored end time, missed or late ticks do not add up. cancelWork
 * stops the chain and removes the notification.
 */
package com.zalrazo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.util.concurrent.TimeUnit

class CountdownWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        /**
         * The posted notification, the foreground info and cancelWork all use this ID, so they act
         * on a single notification.
         */
        private const val NOTIF_ID = 1
        private const val CHANNEL_ID = "AlignerChannel"

        fun cancelWork(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork("countdown_work")

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(NOTIF_ID)
        }

        fun scheduleWork(context: Context, wearTime: String, todayWearTime: String) {
            // The end time is fixed once, here; for example "2h 30m" gives 9,000,000 ms, so the
            // end lies that far past the current clock.
            val duration = parseDurationMillis(wearTime)
            val endTime = System.currentTimeMillis() + duration

            val inputData = Data.Builder()
                .putString("wearTime", wearTime)
                .putString("todayWearTime", todayWearTime)
                .putLong("endTimeMillis", endTime)
                .build()

            // The request is expedited while quota allows; otherwise it is enqueued as ordinary
            // work instead of being rejected.
            val workRequest = OneTimeWorkRequestBuilder<CountdownWorker>()
                .setInputData(inputData)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .addTag("countdown_work")
                .build()

            // REPLACE cancels any earlier chain under the same name, so calling this again
            // restarts the countdown with a fresh end time.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "countdown_work",
                ExistingWorkPolicy.REPLACE,
                workRequest
            )
        }

        /**
         * Tokens are split on single spaces. A token containing "h" sets hours and one containing
         * "m" sets minutes, and a later token of the same kind overwrites an earlier one.
         * Unparsable numbers become 0, so "1h 45m" gives 6,300,000 ms and a string with neither
         * unit gives 0.
         */
        fun parseDurationMillis(timeLeft: String): Long {
            var hours = 0L
            var minutes = 0L

            timeLeft.split(" ").forEach {
                when {
                    it.contains("h") -> hours = it.replace("h", "").toLongOrNull() ?: 0L
                    it.contains("m") -> minutes = it.replace("m", "").toLongOrNull() ?: 0L
                }
            }

            return TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes)
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val context = applicationContext
        val wearTime = inputData.getString("wearTime") ?: return@withContext Result.failure()
        val todayWearTime = inputData.getString("todayWearTime") ?: return@withContext Result.failure()
        // 0 is the default for a missing key, so a request without an end time fails here.
        val endTime = inputData.getLong("endTimeMillis", 0L)
        if (endTime <= 0) return@withContext Result.failure()

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // On the final run the remaining time can already be zero or negative.
        val notification = buildNotification(context, endTime - System.currentTimeMillis(), todayWearTime)
        notificationManager.notify(NOTIF_ID, notification.build())

        // Update next second
        if (System.currentTimeMillis() < endTime) {
            val nextWorkRequest = OneTimeWorkRequestBuilder<CountdownWorker>()
                .setInputData(inputData)
                .setInitialDelay(1, TimeUnit.SECONDS)
                .build()

            WorkManager.getInstance(context).enqueueUniqueWork(
                "countdown_work",
                ExistingWorkPolicy.REPLACE,
                nextWorkRequest
            )
        } else {
            // Once the end time has passed, no further run is enqueued, which ends the chain and
            // removes the notification.
            notificationManager.cancel(NOTIF_ID)
        }

        Result.success()
    }

    // Before Android 12 expedited work runs in a foreground service, which shows this notification.
    override suspend fun getForegroundInfo() = ForegroundInfo(NOTIF_ID, buildNotification(applicationContext,
        inputData.getLong("endTimeMillis", 0L) - System.currentTimeMillis(), inputData.getString("todayWearTime").orEmpty()).build())

    /**
     * A new builder is made on every call. The collapsed view shows the hours/minutes/seconds
     * countdown, and the expanded view shows the hours/minutes text and todayWearTime as given.
     */
    private fun buildNotification(context: Context, durationLeft: Long, todayWearTime: String): NotificationCompat.Builder {
        ensureChannel(context)

        val countdown = formatCountdown(durationLeft)
        val progressText = formatHoursMinutes(durationLeft)

        // Night mode is read from the uiMode bits of the current configuration.
        val isDark = (context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

        val collapsedView = RemoteViews(
            context.packageName,
            R.layout.notification_collapsed
        ).apply {
            setTextViewText(R.id.count_down_timer, countdown)

            if (isDark) {
                setTextColor(R.id.link, ContextCompat.getColor(context, R.color.lightGrey))
                setTextColor(R.id.count_down_timer, ContextCompat.getColor(context, R.color.white))
            } else {
                setTextColor(R.id.link, ContextCompat.getColor(context, R.color.lightGrey))
                setTextColor(R.id.count_down_timer, ContextCompat.getColor(context, R.color.white))
            }
        }

        val expandedView = RemoteViews(
            context.packageName,
            R.layout.notification_expanded
        ).apply {
            setTextViewText(R.id.progress_text, progressText)
            setTextViewText(R.id.today_wear_time, todayWearTime)
        }

        val intent = Intent(context, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_aligner_24px)
            .setCustomContentView(collapsedView)  // Collapsed view
            .setCustomBigContentView(expandedView)  // Expanded view
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOngoing(true)
            .setAutoCancel(false)
            .setSound(null)
            .setVibrate(null)
            .setDefaults(0)
    }

    /**
     * Channels exist only from Android 8.0. Creating a channel with an existing id does not reset
     * the sound or importance it already has, so this runs on every build.
     */
    private fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Aligner Notifications",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                // Sound, lights and vibration are also disabled at channel level, matching the
                // silent builder settings.
                setSound(null, null)
                enableLights(false)
                enableVibration(false)
                setShowBadge(true)
            }

            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Hours are not wrapped, so 27 hours stays 27. For example, 3,725,000 ms gives "01h 02m 05s"
     * and 125,000 ms gives "02m 05s".
     */
    private fun formatCountdown(timeLeft: Long): String {
        val hours = TimeUnit.MILLISECONDS.toHours(timeLeft)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(timeLeft) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(timeLeft) % 60

        return if (hours > 0) {
            String.format("%02dh %02dm %02ds", hours, minutes, seconds)
        } else {
            String.format("%02dm %02ds", minutes, seconds)
        }
    }

    /**
     * This uses the same split without seconds or zero padding: 5,400,000 ms gives "1h 30m" and
     * 59,999 ms gives "0m".
     */
    private fun formatHoursMinutes(timeLeft: Long): String {
        val hours = TimeUnit.MILLISECONDS.toHours(timeLeft)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(timeLeft) % 60

        return if (hours > 0) {
            "${hours}h ${minutes}m"
        } else {
            "${minutes}m"
        }
    }
}
