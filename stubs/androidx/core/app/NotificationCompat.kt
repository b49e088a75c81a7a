// Stand-in for androidx.core's NotificationCompat, which no reachable registry serves: only what
// the app calls, handed on to the Android framework's Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.widget.RemoteViews

object NotificationCompat {

    const val PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT

    class DecoratedCustomViewStyle : Notification.DecoratedCustomViewStyle()

    class Builder(context: Context, channelId: String) {
        /**
         * Unlike the real NotificationCompat.Builder, which also works below Android 8.0, this
         * uses the framework constructor that exists only from API 26.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }

        fun setCustomContentView(views: RemoteViews) = apply { builder.setCustomContentView(views) }

        fun setCustomBigContentView(views: RemoteViews) = apply { builder.setCustomBigContentView(views) }

        fun setStyle(style: Notification.Style) = apply { builder.setStyle(style) }

        fun setContentIntent(intent: PendingIntent) = apply { builder.setContentIntent(intent) }

        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }

        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }

        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }

        fun setSound(sound: Uri?) = apply { builder.setSound(sound) }

        fun setVibrate(pattern: LongArray?) = apply { builder.setVibrate(pattern) }

        fun setDefaults(defaults: Int) = apply { builder.setDefaults(defaults) }

        fun build(): Notification = builder.build()
    }
}
