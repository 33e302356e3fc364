/*
 * Receives banner ad events from the Yandex Mobile Ads SDK and only logs load failures, as a
 * warning with the error description under the "ads" tag; the other callbacks are empty.
 */
package dev.obvolio.station.ui

import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

import dev.obvolio.station.debug.DebugLog

/** Баннер: логируем ошибку загрузки, остальное игнорируем. */
internal class StationAdBannerListener : BannerAdEventListener {
    override fun onAdLoaded() {}
    override fun onAdFailedToLoad(error: AdRequestError) {
        DebugLog.w("ads", "баннер не загрузился: ${error.description}")
    }
    override fun onAdClicked() {}
    override fun onImpression(impressionData: ImpressionData?) {}
}
