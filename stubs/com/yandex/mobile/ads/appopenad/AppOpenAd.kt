// Stand-in for the Yandex Mobile Ads SDK app-open ad: loads without network, shows a placeholder.
package com.yandex.mobile.ads.appopenad

import android.app.Activity
import android.content.Context
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdEvents
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.mainHandler
import com.yandex.mobile.ads.common.showPlaceholder

interface AppOpenAdEventListener : AdEvents {
    fun onAdFailedToShow(adError: AdError)
    fun onAdClicked()
}

interface AppOpenAdLoadListener {
    fun onAdLoaded(ad: AppOpenAd)
    fun onAdFailedToLoad(adRequestError: AdRequestError)
}

class AppOpenAd internal constructor() {
    private var listener: AppOpenAdEventListener? = null

    fun setAdEventListener(listener: AppOpenAdEventListener?) {
        this.listener = listener
    }

    fun show(activity: Activity) = showPlaceholder(activity, listener)
}

class AppOpenAdLoader(@Suppress("UNUSED_PARAMETER") context: Context) {
    fun loadAd(request: AdRequest, listener: AppOpenAdLoadListener) {
        // Every load succeeds here, whatever the request; the Yandex SDK can instead report
        // onAdFailedToLoad.
        mainHandler.post { listener.onAdLoaded(AppOpenAd()) }
    }
}
