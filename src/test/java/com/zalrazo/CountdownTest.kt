/*
 * Drives MainActivity in Robolectric and checks both the posted notification with id 1 and the
 * state of the unique work named countdown_work. Helpers fill the text fields, flip the switch and
 * advance the main looper's clock, which also runs the stubbed WorkManager's delayed work. Some
 * tests enqueue the worker directly to check how it handles its input, and one calls the worker's
 * parser.
 */
package com.zalrazo

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.widget.*

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo.State
import androidx.work.WorkManager

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CountdownTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))

    private fun switchOn(wearTime: String) {
        activity.findViewById<EditText>(R.id.wear_time)!!.setText(wearTime)
        activity.findViewById<EditText>(R.id.today_wear_time)!!.setText("Today: 5h")
        switch(true)
    }

    private fun switch(on: Boolean) {
        activity.findViewById<Switch>(R.id.countdown_switch)!!.isChecked = on
        idle(0)
    }

    // The time left is read from the real clock, so a millisecond passes before each run.
    private fun idle(millis: Long) {
        Thread.sleep(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /**
     * single() fails the test unless exactly one work info exists under the name, and the
     * WorkManager here keeps at most one per name.
     */
    private fun state() = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("countdown_work").get().single().state

    private fun enqueue(data: Data.Builder): State {
        WorkManager.getInstance(activity).enqueueUniqueWork("countdown_work", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<CountdownWorker>().setInputData(data.build()).build())
        idle(0)
        return state()
    }

    private fun text(views: RemoteViews, id: Int) =
        views.apply(activity, FrameLayout(activity)).findViewById<TextView>(id)!!.text.toString()

    private fun timer() = text(notifications.getNotification(1).contentView, R.id.count_down_timer)

    @Test
    fun startPostsTheCountdown() {
        switchOn("2h 30m")
        val notification = notifications.getNotification(1)
        assertEquals("AlignerChannel", notification.channelId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The clock has moved at least the one millisecond that idle sleeps, so 9,000,000 ms minus
        // a little shows as 02h 29m 59s.
        assertEquals("02h 29m 59s", timer())
        assertEquals("2h 29m", text(notification.bigContentView, R.id.progress_text))
        assertEquals("Today: 5h", text(notification.bigContentView, R.id.today_wear_time))
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun countdownRunsEverySecondUntilItEnds() {
        switchOn("1m")
        repeat(3) {
            val posted = notifications.getNotification(1)
            idle(1000)
            // A new Notification object each second shows the worker reposted it, and ENQUEUED
            // shows it queued its next run.
            assertNotSame(posted, notifications.getNotification(1))
            assertEquals(State.ENQUEUED, state())
        }
        switch(false)
        // After the countdown stops, an empty wear time gives a run that succeeds without posting
        // anything.
        switchOn("")
        assertNull(notifications.getNotification(1))
        assertEquals(State.SUCCEEDED, state())
    }

    @Test
    fun switchingOffStopsTheCountdownForTheProcess() {
        switchOn("1m")
        switch(false)
        assertEquals(State.CANCELLED, state())
        assertNull(notifications.getNotification(1))
        // Restoring after a switch-off must not revive the countdown, even once a second passes.
        CountdownGate.restoreCountdown(activity)
        idle(1000)
        assertEquals(State.CANCELLED, state())
        assertNull(notifications.getNotification(1))
    }

    @Test
    fun requestWithoutItsDataFails() {
        // An end that lies far ahead keeps time from ending the runs, and each request lacks one
        // of the three inputs and must fail.
        val end = Long.MAX_VALUE
        assertEquals(State.FAILED, enqueue(Data.Builder().putString("todayWearTime", "Today: 5h").putLong("endTimeMillis", end)))
        assertEquals(State.FAILED, enqueue(Data.Builder().putString("wearTime", "1m").putLong("endTimeMillis", end)))
        assertEquals(State.FAILED, enqueue(Data.Builder().putString("wearTime", "1m").putString("todayWearTime", "Today: 5h")))
    }

    @Test
    fun parsesHoursAndMinutes() {
        assertEquals(9_000_000L, CountdownWorker.parseDurationMillis("2h 30m"))
        // Hours that do not parse are left out, so only the 30 minutes count: 1,800,000 ms.
        assertEquals(1_800_000L, CountdownWorker.parseDurationMillis("xh 30m"))
    }
}
