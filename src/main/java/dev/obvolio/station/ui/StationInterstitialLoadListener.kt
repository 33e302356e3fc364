package dev.obvolio.station.ui

import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener

import dev.obvolio.station.debug.DebugLog

/**
 * Слушатель загрузки interstitial. При успехе запоминает объявление в Activity и
 * сразу пытается его показать, при неудаче сбрасывает объявление.
 */
internal class StationInterstitialLoadListener(private val activity: StationActivity) : InterstitialAdLoadListener {
    override fun onAdLoaded(ad: InterstitialAd) {
        DebugLog.i("ads", "interstitial загружен")
        // The ad is stored on the activity first so the show attempt that follows can find it.
        activity.interstitial = ad
        activity.showInterstitialIfReady()
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        DebugLog.w("ads", "interstitial не загрузился: ${error.description}")
        // A failed load also clears any ad the activity was still holding.
        activity.interstitial = null
    }
}
