// Stand-in for the Yandex Mobile Ads SDK interstitial: loads without network, shows a placeholder.
package com.yandex.mobile.ads.interstitial

import android.app.Activity
import android.content.Context
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdEvents
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.mainHandler
import com.yandex.mobile.ads.common.showPlaceholder

interface InterstitialAdEventListener : AdEvents {
    fun onAdFailedToShow(adError: AdError)
    fun onAdClicked()
}

interface InterstitialAdLoadListener {
    fun onAdLoaded(ad: InterstitialAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

class InterstitialAd internal constructor() {
    private var listener: InterstitialAdEventListener? = null

    fun setAdEventListener(listener: InterstitialAdEventListener?) {
        this.listener = listener
    }

    fun show(activity: Activity) = showPlaceholder(activity, listener)
}

class InterstitialAdLoader(@Suppress("UNUSED_PARAMETER") context: Context) {
    fun loadAd(request: AdRequest, listener: InterstitialAdLoadListener) {
        // Loads here never fail and ignore the request; in the Yandex SDK a load can end in
        // onAdFailedToLoad.
        mainHandler.post { listener.onAdLoaded(InterstitialAd()) }
    }
}
