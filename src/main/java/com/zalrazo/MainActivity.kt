/*
 * Sets up the main screen: on creation it asks for notification permission where Android needs it,
 * lets CountdownGate restore any countdown, and wires the switch to CountdownGate.
 */
package com.zalrazo

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.EditText
import android.widget.Switch

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // From API 33 notifications are shown only once the user allows them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }

        CountdownGate.restoreCountdown(this)

        val wearTime = findViewById<EditText>(R.id.wear_time)!!
        val todayWearTime = findViewById<EditText>(R.id.today_wear_time)!!
        // Both fields are read each time the switch flips, so whatever text they hold at that
        // moment is what gets passed on.
        findViewById<Switch>(R.id.countdown_switch)!!.setOnCheckedChangeListener { _, isChecked ->
            CountdownGate.scheduleOrCancel(this, wearTime.text.toString(), todayWearTime.text.toString(), isChecked)
        }
    }
}
