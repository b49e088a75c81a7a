// Stand-in for androidx.core's ContextCompat, which no reachable registry serves: only what the
// app calls, handed on to the Android framework.
package androidx.core.content

import android.content.Context

object ContextCompat {

    /**
     * The real ContextCompat also serves below API 23, where Context.getColor does not exist.
     */
    fun getColor(context: Context, id: Int): Int = context.getColor(id)
}
