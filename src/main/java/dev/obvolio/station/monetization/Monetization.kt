/*
 * Compile-time constants for advertising: a global on/off switch and the ad unit ids for app-open,
 * interstitial and banner ads. Also holds the legal pages, payment page, support mail and store
 * listing that the app opens.
 */
package dev.obvolio.station.monetization

/** Реклама и её блоки. */
object Monetization {
    const val ADS_ENABLED = true
    const val APP_OPEN_UNIT = "demo-appopenad-yandex"
    const val INTERSTITIAL_UNIT = "demo-interstitial-yandex"
    const val BANNER_UNIT = "demo-banner-yandex"

    const val TERMS_URL = "https://obvolio.dev/terms"
    const val PRIVACY_URL = "https://obvolio.dev/privacy"
    const val PAY_URL = "https://obvolio.dev/pay"
    const val SUPPORT_EMAIL = "support@obvolio.dev"
    const val STORE_URL = "market://details?id=dev.obvolio.station"
}
