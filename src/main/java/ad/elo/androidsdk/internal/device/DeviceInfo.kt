/*
 * The SDK's version and the User-Agent its HTTP client sends.
 */
package ad.elo.androidsdk.internal.device

import android.content.Context
import android.os.Build

internal object DeviceInfo {
    const val SDK_VERSION = "1.0.0"

    /** For example "EloAndroidSDK/1.0.0 (Android 15; Pixel 8; com.example.chat)". */
    fun userAgent(context: Context): String =
        "EloAndroidSDK/$SDK_VERSION (Android ${Build.VERSION.RELEASE}; ${Build.MODEL}; ${context.packageName})"
}
