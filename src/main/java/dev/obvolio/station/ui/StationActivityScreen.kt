/*
 * The app's launcher. With no saved role it asks station or parent; the parent role goes on to
 * ParentActivity, the station role shows the onboarding once and then the station screen: pairing
 * QR, live badge, setting chips, new code, stop and the ☰ menu. Opening the station screen asks for
 * the camera and microphone, starts StationService and loads the interstitial; the listeners in
 * StationInterstitial*.kt hand the ad back through interstitial and showInterstitialIfReady.
 */
package dev.obvolio.station.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import dev.obvolio.protocol.PairingPayload
import dev.obvolio.station.BuildConfig
import dev.obvolio.station.Locales
import dev.obvolio.station.R
import dev.obvolio.station.StationApp
import dev.obvolio.station.StationController
import dev.obvolio.station.StationService
import dev.obvolio.station.debug.DebugLog
import dev.obvolio.station.license.LicenseServer
import dev.obvolio.station.monetization.Monetization
import dev.obvolio.station.parent.ParentActivity
import dev.obvolio.station.parent.RoleOnboarding
import dev.obvolio.station.parent.Roles
import dev.obvolio.station.webrtc.Motion
import dev.obvolio.station.webrtc.VideoQuality
import java.util.Locale
import java.util.UUID

/**
 * Стартовый экран: выбор роли, онбординг и экран станции.
 *
 * Контроллер — [StationApp.stationController]; сервер живёт в [StationService].
 */
class StationActivity : ComponentActivity() {

    /** Сохранённая роль; null — ещё не выбрана, показываем вопрос. */
    internal val role = mutableStateOf<String?>(null)

    /** Онбординг на экране: один раз после выбора станции. */
    internal val onboardingShown = mutableStateOf(false)

    /** Загруженный interstitial; выставляют и сбрасывают слушатели загрузки и показа. */
    internal var interstitial: InterstitialAd? = null

    /** До этого момента (по `SystemClock.uptimeMillis`) нажатие «назад» гасится. */
    internal var swallowBackUntil = 0L

    /** Keeps the loader referenced while its request is pending. */
    private var interstitialLoader: InterstitialAdLoader? = null

    /** Each instance shows at most one interstitial. */
    private var interstitialShown = false

    /** Пересоздана (например, после смены языка): рекламу заново не грузим. */
    private var restored = false

    /**
     * The foreground service needs both permissions for its camera and microphone types, so it
     * starts only when both are granted.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        if (granted.values.all { it }) StationService.start(this)
    }

    /**
     * Hands the activity the context returned by Locales.wrap, so its strings come from that
     * context. This runs only when an instance is created, which is why setLanguage has to call
     * recreate before a new language shows.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Locales.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLog.i("ui", "StationActivity открыт")
        // A non-null bundle means this instance was rebuilt, for example by recreate after a
        // language change. openStation reads the flag and loads no second interstitial.
        restored = savedInstanceState != null
        // The callback is tied to this activity and enabled from the start, so it replaces the
        // default back handling. A press before swallowBackUntil does nothing, and any later press
        // only finishes the activity.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Сразу после рекламы нажатие съедаем.
                    if (SystemClock.uptimeMillis() < swallowBackUntil) return
                    finish()
                }
            },
        )
        // readRole returns false once it has sent a parent to ParentActivity. Returning here means
        // no station UI is built for an activity that is already finishing.
        if (!readRole()) return
        // The controller comes from the application object. StationRoot and everything below it
        // read and change station state through this one reference.
        val controller = (application as StationApp).stationController
        // The tree reads role and onboardingShown as snapshot state. chooseRole and
        // finishOnboarding can therefore swap screens without another setContent.
        setContent {
            MaterialTheme(colorScheme = DarkScheme, typography = BigTypography) {
                StationRoot(controller, this)
            }
        }
    }

    /** ParentActivity.changeRole сбросила роль и вернулась сюда: спрашиваем заново. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The return value is not needed here. For the parent role, readRole has already started
        // ParentActivity and finished. Otherwise the new role value recomposes StationRoot, and a
        // null role brings RoleQuestion back.
        readRole()
    }

    override fun onResume() {
        super.onResume()
        // An ad that loaded while the activity was paused waits for this.
        showInterstitialIfReady()
    }

    override fun onDestroy() {
        // Detaching the listener keeps a late ad event from touching this destroyed instance.
        interstitial?.setAdEventListener(null)
        // Dropping both references makes a recreated instance start with no ad and no loader.
        // Being restored, it also requests no new interstitial.
        interstitial = null
        interstitialLoader = null
        super.onDestroy()
    }

    /** Reads the saved role; the parent role opens its screen, finishes this one and returns false. */
    private fun readRole(): Boolean {
        // Only the parent role leaves this activity. Any other value, including null for "not
        // chosen yet", stays here and drives StationRoot.
        val saved = Roles.current(this)
        if (saved == Roles.PARENT) {
            startActivity(Intent(this, ParentActivity::class.java))
            finish()
            return false
        }
        role.value = saved
        // This is true only for the station role while its onboarding flag is unset. A null role
        // leaves it false, and StationRoot checks the role first anyway. Once finishOnboarding has
        // marked the flag, later reads give false.
        onboardingShown.value = saved == Roles.STATION && !Roles.onboardingDone(this, saved)
        return true
    }

    internal fun chooseRole(chosen: String) {
        // The choice is saved before readRole runs, so readRole sees it. A parent leaves for
        // ParentActivity at once, and a station sets role and, on first use, the onboarding.
        Roles.save(this, chosen)
        readRole()
    }

    internal fun finishOnboarding() {
        // The mark persists, so readRole leaves onboardingShown false on later starts. Clearing
        // the state here moves StationRoot on to StationScreen right away.
        Roles.markOnboardingDone(this, Roles.STATION)
        onboardingShown.value = false
    }

    /** Экран станции открыт: разрешения, затем сервис; реклама. */
    internal fun openStation() {
        // A remote stop from an earlier session must not close this one.
        (application as StationApp).stationController.remoteShutdown.value = false
        // Permissions are asked on every call. Only a result with both granted starts
        // StationService. If either is denied, the station screen still shows but the service
        // stays unstarted.
        permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
        // The ad loads only in a fresh instance with ads enabled. After recreate, the restored
        // flag stops a second interstitial from loading.
        if (Monetization.ADS_ENABLED && !restored) {
            val loader = InterstitialAdLoader(this)
            interstitialLoader = loader
            loader.loadAd(AdRequest.Builder(Monetization.INTERSTITIAL_UNIT).build(), StationInterstitialLoadListener(this))
        }
    }

    /** Показать загруженный interstitial, если Activity на экране. */
    internal fun showInterstitialIfReady() {
        // Returns until the load listener has stored an ad. It is called from onResume and when
        // the ad arrives, so the ad shows on whichever of the two happens last with the activity
        // resumed.
        val ad = interstitial ?: return
        // A paused activity keeps the ad for the next onResume. Setting interstitialShown before
        // show stops a later onResume, such as the one after the ad closes, from showing it again.
        if (interstitialShown || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        interstitialShown = true
        DebugLog.i("ads", "показ interstitial")
        // The event listener is attached only at show time, and onDestroy detaches it again.
        ad.setAdEventListener(StationInterstitialEventListener(this))
        ad.show(this)
    }

    internal fun stopStreaming() {
        // Stopping the service happens only here. The back callback just finishes, so leaving by
        // back leaves StationService running.
        StationService.stop(this)
        finish()
    }

    /** "" — как в системе, "ru" или "en"; виден после пересоздания. */
    internal fun setLanguage(lang: String) {
        // Locales.set stores the choice. recreate then builds a new instance, whose
        // attachBaseContext wraps the context again and whose non-null saved state marks it
        // restored.
        Locales.set(this, lang)
        recreate()
    }

    /** Случайный id этой установки для лицензии; создаётся один раз. */
    internal fun installId(): String {
        val prefs = getSharedPreferences("station", MODE_PRIVATE)
        // A random UUID without its four dashes has 32 hex digits, and the first 12 are kept in
        // upper case, so 123e4567-e89b-… becomes 123E4567E89B. apply updates the in-memory
        // preferences at once, so a second call finds and returns the same id.
        return prefs.getString(KEY_INSTALL_ID, null)
            ?: UUID.randomUUID().toString().replace("-", "").take(12).uppercase(Locale.ROOT)
                .also { prefs.edit().putString(KEY_INSTALL_ID, it).apply() }
    }

    internal fun openPage(url: String) {
        try {
            // ACTION_VIEW lets the system pick an app for the URL. If none exists, the failure is
            // only logged and the menu or dialog stays as it was.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            DebugLog.w("ui", "нет браузера для $url")
        }
    }

    /** Hands the message to a mail app; false when there is none. */
    internal fun sendContact(message: String): Boolean {
        // ACTION_SENDTO with a mailto: URI goes only to apps that handle mail. The user's text
        // follows the intro string after a blank line.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Monetization.SUPPORT_EMAIL))
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_subject))
            .putExtra(Intent.EXTRA_TEXT, getString(R.string.contact_body_intro) + "\n\n" + message)
        // With no mail app, startActivity throws ActivityNotFoundException. That turns into false
        // here, and ContactDialog then shows its failure text.
        return try {
            startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    private companion object {
        /**
         * The key under which installId keeps the id in the private "station" preferences.
         */
        const val KEY_INSTALL_ID = "install_id"
    }
}

/**
 * Picks one screen in a fixed order: no role shows the question, then pending onboarding, then the
 * station screen. Both values are snapshot state, so changing either one recomposes this choice.
 */
@Composable
private fun StationRoot(controller: StationController, activity: StationActivity) {
    Surface(Modifier.fillMaxSize(), color = BgColor) {
        when {
            activity.role.value == null -> RoleQuestion(activity::chooseRole)
            activity.onboardingShown.value -> RoleOnboarding(activity::finishOnboarding)
            else -> StationScreen(controller, activity)
        }
    }
}

@Composable
private fun RoleQuestion(onChoose: (String) -> Unit) {
    // Each button passes Roles.STATION or Roles.PARENT to onChoose, which is chooseRole, so one
    // tap saves the answer and moves on.
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center) {
        Text(stringResource(R.string.role_title), style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(24.dp))
        Button(onClick = { onChoose(Roles.STATION) }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.role_station))
        }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = { onChoose(Roles.PARENT) }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.role_parent))
        }
    }
}

@Composable
private fun StationScreen(controller: StationController, activity: StationActivity) {
    // Bumped by New code and Refresh, so the pairing info and its QR are built again.
    var code by remember { mutableIntStateOf(0) }
    // pairingInfo is read again only when code changes. A null result shows the no-Wi-Fi text and
    // Refresh instead of the QR.
    val info = remember(code) { controller.pairingInfo() }
    // The bitmap is rebuilt only when info differs. Recompositions such as a viewer count change
    // reuse the old QR.
    val qr = remember(info) { info?.let { qrBitmap(PairingPayload.encode(it)) } }
    var qrBig by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var howShown by remember { mutableStateOf(false) }
    var licenseShown by remember { mutableStateOf(false) }
    var contactShown by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time this screen enters composition, not on every
    // recomposition. collectRemoteShutdown runs in the same coroutine, which is cancelled when the
    // screen leaves. After recreate it runs again in the new instance: permissions are asked
    // again, but no ad loads.
    LaunchedEffect(Unit) {
        activity.openStation()
        collectRemoteShutdown(controller, activity)
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // viewerCount is state, so the badge follows viewers joining and leaving without
                // rebuilding the QR.
                LiveBadge(controller.viewerCount.value)
                Spacer(Modifier.weight(1f))
                // The dropdown shares this Box with the ☰ button, so it opens anchored to the
                // button.
                Box {
                    CircleAction("☰") { menuOpen = true }
                    StationMenu(
                        expanded = menuOpen,
                        activity = activity,
                        onClose = { menuOpen = false },
                        onHow = { howShown = true },
                        onLicense = { licenseShown = true },
                        onContact = { contactShown = true },
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            if (qr != null) {
                QrImage(qr, Modifier.fillMaxWidth(0.75f).clickable { qrBig = true })
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.qr_hint), color = TextSecondary, textAlign = TextAlign.Center)
            } else {
                Text(stringResource(R.string.no_wifi), textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                // This only bumps code, so pairingInfo is read again while the token stays the
                // same. New code, unlike this, rotates the token first.
                Button(onClick = { code++ }, content = ComposableSingletonsStationActivity.refreshButtonText)
            }
            Spacer(Modifier.weight(1f))
            // Equal chip heights even when a label wraps.
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip captures the value it shows, so one tap moves one step from what is on
                // screen: LOW → MEDIUM → HIGH → LOW.
                val quality = controller.videoQuality.value
                SettingChip(
                    stringResource(R.string.quality_label),
                    stringResource(
                        when (quality) {
                            VideoQuality.LOW -> R.string.quality_low
                            VideoQuality.MEDIUM -> R.string.quality_medium
                            VideoQuality.HIGH -> R.string.quality_high
                        },
                    ),
                    onClick = {
                        controller.setVideoQuality(
                            when (quality) {
                                VideoQuality.LOW -> VideoQuality.MEDIUM
                                VideoQuality.MEDIUM -> VideoQuality.HIGH
                                VideoQuality.HIGH -> VideoQuality.LOW
                            },
                        )
                    },
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
                // The label and the toggle read the same captured value, so a tap always flips
                // what the chip currently shows.
                val night = controller.nightVision.value
                SettingChip(
                    stringResource(R.string.night_label),
                    stringResource(if (night) R.string.night_on else R.string.night_off),
                    onClick = { controller.setNightVision(!night) },
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
                // The next level comes from the ordinal, wrapping with modulo. With three entries,
                // SENSITIVE (2) gives (2 + 1) % 3 = 0, which is OFF. A new entry would join the
                // cycle in declaration order, but the exhaustive when for the label would then
                // need a branch.
                val level = controller.motionLevel.value
                SettingChip(
                    stringResource(R.string.motion_label),
                    stringResource(
                        when (level) {
                            Motion.Level.OFF -> R.string.motion_off
                            Motion.Level.NORMAL -> R.string.motion_normal
                            Motion.Level.SENSITIVE -> R.string.motion_sensitive
                        },
                    ),
                    // OFF -> NORMAL -> SENSITIVE -> OFF.
                    onClick = {
                        controller.setMotionLevel(Motion.Level.entries[(level.ordinal + 1) % Motion.Level.entries.size])
                    },
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // rotateToken runs before the bump, so the pairingInfo read caused by code++
                // already carries the new token and the QR is rebuilt from it.
                OutlinedButton(
                    onClick = {
                        controller.rotateToken()
                        code++
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text(stringResource(R.string.new_code), maxLines = 1)
                }
                // stopStreaming stops StationService and finishes the activity.
                Button(
                    onClick = activity::stopStreaming,
                    modifier = Modifier.weight(1f),
                    content = ComposableSingletonsStationActivity.stopStreamingButtonText,
                )
            }
            if (Monetization.ADS_ENABLED) {
                Spacer(Modifier.height(12.dp))
                // The factory runs once, building the banner and starting its load there. With no
                // update block, recompositions leave the view alone.
                AndroidView(
                    factory = { context ->
                        BannerAdView(context).apply {
                            setBannerAdEventListener(StationAdBannerListener())
                            loadAd(AdRequest.Builder(Monetization.BANNER_UNIT).build())
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                )
            }
        }
        // Drawn after the Column in the same Box, so it covers the whole screen. While qr is null
        // it stays hidden even with qrBig set, and it comes back once a QR exists again.
        if (qrBig && qr != null) {
            // Увеличенный QR на белом; тап закрывает.
            Column(
                Modifier.fillMaxSize().background(Color.White).clickable { qrBig = false }.padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                QrImage(qr, Modifier.fillMaxWidth())
                Spacer(Modifier.height(16.dp))
                Text(stringResource(R.string.qr_close_hint), color = Color.Black)
            }
        }
        if (howShown) {
            // The how-to reuses the role onboarding over the station screen. Its done callback
            // only hides it and, unlike finishOnboarding, marks nothing.
            Surface(Modifier.fillMaxSize(), color = BgColor) {
                RoleOnboarding(onDone = { howShown = false })
            }
        }
    }
    // AlertDialog draws in its own window, so placing the dialogs outside the Box does not change
    // the layout. Each close callback only clears its flag.
    if (licenseShown) LicenseDialog(activity, onClose = { licenseShown = false })
    if (contactShown) ContactDialog(activity, onClose = { contactShown = false })
}

@Composable
private fun QrImage(qr: ImageBitmap, modifier: Modifier) {
    // aspectRatio(1f) makes the height equal to the given width, matching the square bitmap.
    Image(
        bitmap = qr,
        contentDescription = stringResource(R.string.qr_hint),
        modifier = modifier.aspectRatio(1f),
        // One pixel a module: scaled without smoothing to keep the edges sharp.
        filterQuality = FilterQuality.None,
    )
}

@Composable
private fun StationMenu(
    expanded: Boolean,
    activity: StationActivity,
    onClose: () -> Unit,
    onHow: () -> Unit,
    onLicense: () -> Unit,
    onContact: () -> Unit,
) {
    // Language items need no onClose because setLanguage recreates the activity. The how-to,
    // license and contact items close the menu before raising their flag. The legal links open a
    // page and leave the menu open.
    DropdownMenu(expanded = expanded, onDismissRequest = onClose) {
        Text(
            stringResource(R.string.lang_label),
            color = TextSecondary,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        DropdownMenuItem(text = ComposableSingletonsStationActivity.systemLanguageText, onClick = { activity.setLanguage("") })
        DropdownMenuItem(text = ComposableSingletonsStationActivity.russianText, onClick = { activity.setLanguage("ru") })
        DropdownMenuItem(text = ComposableSingletonsStationActivity.englishText, onClick = { activity.setLanguage("en") })
        HorizontalDivider()
        DropdownMenuItem(text = { Text(stringResource(R.string.how_title)) }, onClick = { onClose(); onHow() })
        DropdownMenuItem(text = { Text(stringResource(R.string.remove_ads)) }, onClick = { onClose(); onLicense() })
        DropdownMenuItem(text = ComposableSingletonsStationActivity.contactUsText, onClick = { onClose(); onContact() })
        HorizontalDivider()
        TextButton(
            onClick = { activity.openPage(Monetization.TERMS_URL) },
            content = ComposableSingletonsStationActivity.legalTermsText,
        )
        TextButton(
            onClick = { activity.openPage(Monetization.PRIVACY_URL) },
            content = ComposableSingletonsStationActivity.legalPrivacyText,
        )
        Text(
            stringResource(R.string.version_label, BuildConfig.VERSION_NAME),
            color = TextSecondary,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
}

/** Снять рекламу: id установки, оплата, код активации. */
@Composable
private fun LicenseDialog(activity: StationActivity, onClose: () -> Unit) {
    // The install id is read once per showing of the dialog. The first read ever creates and
    // stores it, so every showing displays the same id.
    val installId = remember { activity.installId() }
    val code = rememberTextFieldState()
    // Activate sends the install id and the trimmed code, so spaces around a pasted code are
    // dropped. Each tap sets refused again from the result, so a later success hides the error
    // line.
    var refused by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.license_title)) },
        text = {
            Column {
                Text(stringResource(R.string.license_id_label), color = TextSecondary)
                // SelectionContainer lets the id be selected and copied.
                SelectionContainer { Text(installId, style = MaterialTheme.typography.titleMedium) }
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.license_howto))
                TextButton(onClick = { activity.openPage(Monetization.PAY_URL) }) {
                    Text(stringResource(R.string.license_pay))
                }
                OutlinedTextField(
                    state = code,
                    label = { Text(stringResource(R.string.license_code_hint)) },
                    lineLimits = TextFieldLineLimits.SingleLine,
                )
                if (refused) Text(stringResource(R.string.license_bad_code), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(onClick = { refused = !LicenseServer.activate(installId, code.text.toString().trim()) }) {
                Text(stringResource(R.string.license_activate))
            }
        },
        dismissButton = { TextButton(onClick = onClose, content = ComposableSingletonsStationActivity.cancelText) },
    )
}

/** Написать нам: текст уходит в почтовое приложение. */
@Composable
private fun ContactDialog(activity: StationActivity, onClose: () -> Unit) {
    val message = rememberTextFieldState()
    // Once failed is set, the dialog shows a failure message with a single OK. The typed text
    // stays in message but is not shown again.
    var failed by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.contact_title)) },
        text = {
            if (failed) {
                Text(stringResource(R.string.contact_failed))
            } else {
                OutlinedTextField(
                    state = message,
                    label = { Text(stringResource(R.string.contact_hint)) },
                    lineLimits = TextFieldLineLimits.MultiLine(minHeightInLines = 4),
                )
            }
        },
        confirmButton = {
            if (failed) {
                TextButton(onClick = onClose, content = ComposableSingletonsStationActivity.contactOkText)
            } else {
                // On success the dialog closes after handing off to the mail app. When sendContact
                // finds no mail app, the dialog stays open and switches to the failure state.
                TextButton(
                    onClick = { if (activity.sendContact(message.text.toString())) onClose() else failed = true },
                    content = ComposableSingletonsStationActivity.contactSendText,
                )
            }
        },
        dismissButton = {
            if (!failed) TextButton(onClick = onClose, content = ComposableSingletonsStationActivity.cancelText)
        },
    )
}

/** QR-код сопряжения: модуль на пиксель, чёрное на белом, поле в один модуль. */
private fun qrBitmap(text: String): ImageBitmap {
    // Size 0 × 0 lets the writer use the symbol's own size, one pixel per module, and MARGIN 1
    // adds one module on each side. A version 3 symbol is 29 modules wide, which gives a 31 × 31
    // bitmap.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))
    val width = matrix.width
    // Pixels are filled row by row: index it maps to column it % width and row it / width. With
    // width 31, index 40 is column 9 of row 1.
    val pixels = IntArray(width * matrix.height) {
        if (matrix[it % width, it / width]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    // Builds an ARGB_8888 bitmap from the array, with opaque black and white only, and
    // asImageBitmap makes it usable by Image.
    return Bitmap.createBitmap(pixels, width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
}
