// Stand-in for x.o_2, the notification builder that ApkResumableDownloadService names and no
// registry serves. It holds only the members the service calls and hands on to
// android.app.Notification.Builder.
package x

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

class o_2(private val context: Context, private val channelId: String) {
    /** The notification under construction: the caller sets its icon, and c() its flags. */
    val G = Notification()
    /** Title. */
    var e: CharSequence? = null
    /** Text. */
    var f: CharSequence? = null
    /** Content intent. */
    var g: PendingIntent? = null
    /** Progress max, progress and indeterminate. */
    var p = 0
    var q = 0
    var r = false
    /** Category. */
    var x_3: String? = null
    /** Priority. */
    var k = Notification.PRIORITY_DEFAULT

    /** Sets or clears a Notification.FLAG_* bit. */
    fun c(flag: Int, on: Boolean) {
        G.flags = if (on) G.flags or flag else G.flags and flag.inv()
    }

    /** Builds the notification. */
    @Suppress("DEPRECATION")
    fun a(): Notification = Notification.Builder(context, channelId)
        .setSmallIcon(G.icon)
        .setContentTitle(e)
        .setContentText(f)
        .setContentIntent(g)
        .setProgress(p, q, r)
        .setCategory(x_3)
        .setPriority(k)
        .build()
        .also { it.flags = it.flags or G.flags }

    companion object {
        /** Text for a title or content line, handed on as it is. */
        fun b(text: CharSequence?): CharSequence? = text
    }
}
