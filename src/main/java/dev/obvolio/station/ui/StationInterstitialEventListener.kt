package dev.obvolio.station.ui

import android.os.SystemClock

import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener

import dev.obvolio.station.debug.DebugLog

/**
 * Слушатель событий уже показанного interstitial. После закрытия или ошибки показа
 * отпускаем объявление; после закрытия ещё 2 секунды глотаем кнопку «назад».
 */
internal class StationInterstitialEventListener(private val activity: StationActivity) : InterstitialAdEventListener {

    override fun onAdShown() {}

    override fun onAdFailedToShow(adError: AdError) {
        DebugLog.w("ads", "interstitial не показался: ${adError.description}")
        // The listener is detached before the reference is dropped so this ad sends no further
        // events.
        activity.interstitial?.setAdEventListener(null)
        activity.interstitial = null
    }

    override fun onAdDismissed() {
        activity.interstitial?.setAdEventListener(null)
        activity.interstitial = null
        // Back presses are swallowed for 2000 ms of uptime after dismissal; uptimeMillis does not
        // jump with wall-clock changes.
        activity.swallowBackUntil = SystemClock.uptimeMillis() + 2000
    }

    override fun onAdClicked() {}

    override fun onAdImpression(impressionData: ImpressionData?) { /* импрессии не считаем */ }
}
