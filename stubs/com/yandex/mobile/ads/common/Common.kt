// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), which can't be had here: only the
// members the app calls. Ads load without any network and are plain placeholders.
package com.yandex.mobile.ads.common

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper

class AdRequest private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build() = AdRequest(adUnitId)
    }
}

class AdRequestError(val code: Int, val description: String)

class AdError(val description: String)

class ImpressionData(val rawData: String)

/** What a shown ad reports: shown, then dismissed when its placeholder window is closed. */
interface AdEvents {
    fun onAdShown()
    fun onAdDismissed()
    fun onAdImpression(impressionData: ImpressionData?)
}

internal val mainHandler = Handler(Looper.getMainLooper())

/** Shows a placeholder ad window over [activity]; closing it dismisses the ad. */
internal fun showPlaceholder(activity: Activity, events: AdEvents?) {
    val dialog = AlertDialog.Builder(activity)
        .setTitle("Ad")
        .setMessage("Advertisement placeholder")
        .setPositiveButton(android.R.string.ok, null)
        .create()
    dialog.setOnDismissListener { events?.onAdDismissed() }
    dialog.show()
    events?.onAdShown()
    events?.onAdImpression(null)
}
