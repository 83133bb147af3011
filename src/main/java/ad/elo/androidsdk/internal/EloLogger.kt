/*
 * The SDK's single log: writes through android.util.Log under one tag and drops what lies below
 * the level that Elo.configure sets.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloLogLevel
import android.util.Log

internal object EloLogger {
    private const val TAG = "Elo"

    @Volatile var level: EloLogLevel = EloLogLevel.WARN

    fun debug(message: String) {
        if (level <= EloLogLevel.DEBUG) Log.d(TAG, message)
    }

    fun warn(message: String) {
        if (level <= EloLogLevel.WARN) Log.w(TAG, message)
    }

    fun error(message: String, throwable: Throwable? = null) {
        if (level <= EloLogLevel.ERROR) Log.e(TAG, message, throwable)
    }
}
