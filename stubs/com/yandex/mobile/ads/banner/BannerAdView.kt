// Stand-in for the Yandex Mobile Ads SDK banner: a plain placeholder view, loaded without network.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.mainHandler

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
    fun onAdClicked()
    fun onImpression(impressionData: ImpressionData?)
}

class BannerAdView(context: Context) : TextView(context) {
    private var listener: BannerAdEventListener? = null

    fun setBannerAdEventListener(listener: BannerAdEventListener?) {
        this.listener = listener
    }

    /**
     * Every load succeeds here, whatever the request; the Yandex SDK can instead report
     * onAdFailedToLoad.
     */
    fun loadAd(request: AdRequest) {
        mainHandler.post {
            text = "Ad"
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.rgb(0xFF, 0xD5, 0x4F))
            listener?.onAdLoaded()
            listener?.onImpression(null)
        }
    }
}
