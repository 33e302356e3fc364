/*
 * Runs the parent screen. It hands the app-wide parent controller to a Compose root, keeps the
 * PiP, scanner and settings flags in Compose state, and handles app-open ads and snapshot saving.
 * The controller outlives this activity, so onDestroy disconnects it only when the activity is
 * finishing, and recreation keeps the connection. Ads flow from the controller's connect callback
 * to loadAppOpenAd, then onAdLoaded, then showConnectAdIfAllowed, which starts a new load itself
 * when no ad is ready. Back presses are ignored until swallowBackUntil, which the ad show and
 * dismiss paths push forward.
 */
package dev.obvolio.station.parent

import android.Manifest
import android.app.PictureInPictureParams
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import com.yandex.mobile.ads.appopenad.AppOpenAd
import com.yandex.mobile.ads.appopenad.AppOpenAdEventListener
import com.yandex.mobile.ads.appopenad.AppOpenAdLoadListener
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import dev.obvolio.station.Locales
import dev.obvolio.station.R
import dev.obvolio.station.StationApp
import dev.obvolio.station.debug.DebugLog
import dev.obvolio.station.monetization.Monetization
import dev.obvolio.station.ui.StationActivity
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Экран родителя: сканер QR и просмотр потока.
 *
 * Контроллер — [StationApp.parentController]; он переживает пересоздание
 * активити и отключается только в `disconnect()`.
 */
class ParentActivity : ComponentActivity() {

    /** Activity сейчас в режиме PiP. */
    internal val inPipState = mutableStateOf(false)

    /** Показать сканер QR. */
    internal val scannerShown = mutableStateOf(false)

    /** Открыт экран настроек. */
    internal val settingsShown = mutableStateOf(false)

    /**
     * Uptime of the last connect ad shown, or null if none has been shown by this instance. It
     * goes to ConnectAdGate.shouldShow for the cooldown and is lost when the activity is
     * recreated.
     */
    private var lastConnectAdShownAt: Long? = null

    /** Загруженная реклама при открытии; слушатель снимаем в onDestroy. */
    private var appOpenAd: AppOpenAd? = null

    /**
     * Keeps the loader referenced while its request is pending; onDestroy clears it.
     */
    private var appOpenAdLoader: AppOpenAdLoader? = null
    /**
     * Set from loadAd until either load callback runs, and loadAppOpenAd returns early while it is
     * set. Repeated connects or show attempts therefore start at most one request at a time.
     */
    private var adLoadInFlight = false

    /**
     * До этого момента (по `SystemClock.uptimeMillis`) нажатие «назад» гасится:
     * во время показа рекламы и сразу после её закрытия.
     */
    private var swallowBackUntil = 0L

    /** Запись потока, одна на весь экран. */
    internal val recorder: StreamRecorder by lazy { StreamRecorder(this) }

    /**
     * Must be registered while the activity is being constructed. On denial nothing changes, and
     * the scanner stays hidden until openScanner asks again.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) scannerShown.value = true
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping here, before any resource lookup, means strings such as the chooser title
        // resolve through the context returned by Locales.wrap.
        super.attachBaseContext(Locales.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLog.i("ui", "ParentActivity открыт")
        // The callback is always enabled, so it replaces default back handling. It is tied to this
        // lifecycle and is removed along with it.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Пока действует окно вокруг показа рекламы, нажатие съедаем.
                    if (SystemClock.uptimeMillis() < swallowBackUntil) return
                    // Outside the window, back finishes the activity, so isFinishing is true in
                    // onDestroy and the controller gets disconnected.
                    finish()
                }
            },
        )
        val controller = (application as StationApp).parentController
        // При подключении пользователя подгружаем рекламу при открытии.
        controller.onUserConnect = {
            if (Monetization.ADS_ENABLED) {
                // The catch keeps a throwing ad load from escaping out of the controller's
                // onUserConnect callback.
                try {
                    loadAppOpenAd()
                } catch (thrown: Throwable) {
                    DebugLog.w("ads", "загрузка appopen упала", thrown)
                }
            }
        }
        // Passing the activity lets the Compose tree reach its internal state holders and helpers.
        setContent {
            ParentRoot(controller, this)
        }
    }

    override fun onResume() {
        // activityVisible stays true from onResume until onPause, which clears it before calling
        // super.
        super.onResume()
        (application as StationApp).parentController.activityVisible = true
    }

    override fun onPause() {
        (application as StationApp).parentController.activityVisible = false
        super.onPause()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        // The Compose flag is updated before super, so the UI sees the new mode for this change.
        inPipState.value = isInPictureInPictureMode
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    }

    /** Авто-PiP перед сворачиванием до Android 12; на 12+ это делает setAutoEnterEnabled. */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val controller = (application as StationApp).parentController
        // Example: on API 30 with video already seen and phase Connected, leaving the app enters
        // PiP here. On API 31 the range fails, and auto-enter from pipParams takes over instead.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O..Build.VERSION_CODES.R &&
            controller.hasSeenVideo && controller.phase.value is ParentPhase.Connected
        ) {
            try {
                enterPictureInPictureMode(pipParams(controller))
            } catch (_: Throwable) {
                // PiP недоступен — остаёмся как есть
            }
        }
    }

    override fun onDestroy() {
        // Закрыли экран насовсем — закрываем подключение; при пересоздании оставляем.
        if (isFinishing) (application as StationApp).parentController.disconnect()
        (application as StationApp).parentController.onUserConnect = null
        // Detaching the listener keeps a late ad event from touching this destroyed instance.
        appOpenAd?.setAdEventListener(null)
        appOpenAd = null
        appOpenAdLoader = null
        super.onDestroy()
    }

    internal fun openScanner() {
        // If the permission is already granted, the scanner opens at once. Otherwise the launcher
        // result decides.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            scannerShown.value = true
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Shared by onUserLeaveHint and enterPip. videoSize is read as a (width, height) pair, and a
     * null or non-positive size falls back to 16:9.
     */
    internal fun pipParams(controller: ParentController): PictureInPictureParams {
        val size = controller.videoSize.value
        val builder = PictureInPictureParams.Builder()
        // Пока размер не пришёл — 16:9.
        if (size != null && size.first > 0 && size.second > 0) {
            builder.setAspectRatio(aspectRatio(size.first, size.second))
        } else {
            builder.setAspectRatio(Rational(16, 9))
        }
        // On 12+, auto-enter follows hasSeenVideo, matching part of the pre-12 condition in
        // onUserLeaveHint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(controller.hasSeenVideo)
        }
        return builder.build()
    }

    internal fun enterPip(controller: ParentController) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // The params are stored on the activity first and then used to enter PiP right
                // away.
                setPictureInPictureParams(pipParams(controller))
                enterPictureInPictureMode(pipParams(controller))
            } catch (_: Throwable) {
                // PiP недоступен — остаёмся как есть
            }
        }
    }

    /** В пределах системного диапазона 1:2.39…2.39:1, иначе API 26+ отвергнет. */
    private fun aspectRatio(w: Int, h: Int): Rational {
        // Example: 1280x720 gives 1.78, which is kept as is. 3840x1080 gives 3.56, which is
        // clamped to 239/100. 720x1920 gives 0.375, which is below 1/2.39 ≈ 0.418 and becomes
        // 100/239. The caller guarantees that h is positive.
        val ratio = Rational(w, h).toFloat()
        return when {
            ratio > 2.39f -> Rational(239, 100)
            ratio < 1f / 2.39f -> Rational(100, 239)
            else -> Rational(w, h)
        }
    }

    // ── ads ───────────────────────────────────────────────────────────────

    /** Показать рекламу после подключения, если кулдаун прошёл и показ возможен. */
    internal fun showConnectAdIfAllowed() {
        if (!Monetization.ADS_ENABLED) return
        // When onAdLoaded arrives while the activity is paused, the ad stays in appOpenAd for a
        // later call.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        val ad = appOpenAd
        if (ad == null) {
            // Рекламы ещё нет — грузим; после загрузки показ проверяется снова.
            loadAppOpenAd()
            return
        }
        val now = SystemClock.uptimeMillis()
        // The timestamp is recorded only after the gate passes, so a refused attempt does not
        // restart the cooldown.
        if (!ConnectAdGate.shouldShow(now, lastConnectAdShownAt)) return
        lastConnectAdShownAt = now
        DebugLog.i("ads", "показ appopen при подключении")
        // Back is ignored for 15 s from the start of the show. Dismissal replaces this with 2 s
        // after closing, a failed show ends it.
        swallowBackUntil = now + 15000
        ad.setAdEventListener(object : AppOpenAdEventListener {
            override fun onAdFailedToShow(adError: AdError) {
                DebugLog.w("ads", "appopen не показался: ${adError.description}")
                // After a failure or dismissal the ad is dropped, so each loaded ad is shown at
                // most once and the next attempt loads a new one.
                appOpenAd?.setAdEventListener(null)
                appOpenAd = null
                // Nothing was shown, so back works again at once.
                swallowBackUntil = 0L
            }
            override fun onAdDismissed() {
                appOpenAd?.setAdEventListener(null)
                appOpenAd = null
                swallowBackUntil = SystemClock.uptimeMillis() + 2000
            }
            override fun onAdShown() = Unit
            override fun onAdClicked() = Unit
            override fun onAdImpression(impressionData: ImpressionData?) = Unit
        })
        ad.show(this)
    }

    private fun loadAppOpenAd() {
        if (adLoadInFlight) return
        adLoadInFlight = true
        val loader = AppOpenAdLoader(this)
        appOpenAdLoader = loader
        loader.loadAd(
            AdRequest.Builder(Monetization.APP_OPEN_UNIT).build(),
            object : AppOpenAdLoadListener {
                override fun onAdLoaded(ad: AppOpenAd) {
                    DebugLog.i("ads", "appopen загружен")
                    // The flag is cleared before the show check runs, so a later connect can load
                    // again.
                    adLoadInFlight = false
                    appOpenAd = ad
                    // Все условия показа проверяет showConnectAdIfAllowed.
                    showConnectAdIfAllowed()
                }
                override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                    DebugLog.w("ads", "appopen не загрузился: ${adRequestError.description}")
                    adLoadInFlight = false
                    // On failure no retry is scheduled here. The next connect or show attempt
                    // triggers the next load.
                    appOpenAd = null
                }
            },
        )
    }

    // ── photo ─────────────────────────────────────────────────────────────

    internal fun saveSnapshot(bmp: Bitmap): Boolean {
        // The US locale keeps the timestamp digits ASCII whatever the app locale. Two saves within
        // the same second produce the same name.
        val name = "obvolio-" +
            SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + SNAPSHOT_EXTENSION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return try {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/BabyCamera")
                    // IS_PENDING = 1 keeps the new row unfinished until the JPEG bytes are
                    // written, and it is reset to 0 below.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: return false
                contentResolver.openOutputStream(uri)?.use {
                    bmp.compress(Bitmap.CompressFormat.JPEG, SNAPSHOT_JPEG_QUALITY, it)
                } ?: return false
                // The values are cleared so that the update touches only IS_PENDING.
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                contentResolver.update(uri, values, null, null)
                true
            } catch (_: Throwable) {
                false
            }
        }
        // До API 29 кладём снимок в свой кеш и отдаём системному шарингу.
        return try {
            // Before API 29 nothing goes into the gallery. true here means the share chooser was
            // started.
            val dir = File(cacheDir, "snapshots").apply { mkdirs() }
            val file = File(dir, name)
            FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, SNAPSHOT_JPEG_QUALITY, it) }
            // getUriForFile throws if no configured provider path covers this file. That lands in
            // the catch and returns false.
            val uri = FileProvider.getUriForFile(this, "dev.obvolio.station.logs", file)
            startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "image/jpeg"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // The grant flag lets the chosen app read the cache file through the
                        // content URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    },
                    getString(R.string.parent_photo),
                ),
            )
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Смена роли: отключаемся, сбрасываем выбранную роль и возвращаемся
     * на стартовый экран.
     */
    internal fun changeRole() {
        (application as StationApp).parentController.disconnect()
        Roles.clear(this)
        // If StationActivity is already in the task, CLEAR_TOP removes the activities above it,
        // and SINGLE_TOP delivers this intent to the existing instance.
        startActivity(
            Intent(this, StationActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        finish()
    }

    private companion object {
        const val SNAPSHOT_EXTENSION = ".jpg"
        /**
         * The JPEG quality is on the 0–100 scale and applies to both the MediaStore path and the
         * share path.
         */
        const val SNAPSHOT_JPEG_QUALITY = 92
    }
}
