/*
 * Launches StationActivity with ActivityScenario under Robolectric and drives its Compose screen
 * by visible text. The tests cover role choice, the one-time station onboarding, settings chips,
 * token rotation shown in the QR, stopping the service, remote shutdown, language switching,
 * licence codes and the interstitial. launch stores the role and the onboarding flag before the
 * activity starts. It then waits for Compose to be idle so that the screen's effects have run.
 * State is checked both on the controller and through the stored settings it should match.
 */
package dev.obvolio.station.ui

import android.Manifest
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.captureToImage
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import dev.obvolio.protocol.PairingPayload
import dev.obvolio.station.Locales
import dev.obvolio.station.StationApp
import dev.obvolio.station.StationService
import dev.obvolio.station.parent.ParentActivity
import dev.obvolio.station.parent.Roles
import dev.obvolio.station.webrtc.Motion
import dev.obvolio.station.webrtc.NightVision
import dev.obvolio.station.webrtc.VideoQuality
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

// Native graphics for the QR capture; a phone-sized screen so the whole station screen fits.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StationActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: StationApp = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use reads app.stationController afresh.
     */
    private val controller get() = app.stationController

    private fun launch(role: String? = Roles.STATION, onboarded: Boolean = true): StationActivity {
        // A null role leaves the stored role as it is, which lets a test start with no role
        // chosen.
        role?.let { Roles.save(app, it) }
        if (onboarded) Roles.markOnboardingDone(app, Roles.STATION)
        var activity: StationActivity? = null
        // onActivity runs during launch and captures the instance for the assertions.
        ActivityScenario.launch(StationActivity::class.java).onActivity { activity = it }
        // The screen's effects (permissions, service, ad load) run once Compose is idle.
        compose.waitForIdle()
        return activity!!
    }

    @Test
    fun firstStartAsksTheRoleAndParentOpensParentActivity() {
        val activity = launch(role = null, onboarded = false)
        compose.onNodeWithText("What will this phone be?").assertExists()
        compose.onNodeWithText("Parent: watches the camera").performClick()
        assertEquals(Roles.PARENT, Roles.current(app))
        // Choosing parent saves the role, starts ParentActivity and finishes this activity.
        assertEquals(ParentActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun stationShowsTheOnboardingOnceThenTheStationScreen() {
        val first = launch(role = null, onboarded = false)
        compose.onNodeWithText("Camera: stays by the baby").performClick()
        compose.onNodeWithText("How it works").assertExists()
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        // Continue leads to the station screen, recognised by its New code button, and stores
        // onboarding as done.
        compose.onNodeWithText("New code").assertExists()
        assertTrue(Roles.onboardingDone(app, Roles.STATION))
        first.finish()
        // A later start goes straight to the station screen.
        val second = launch(role = null, onboarded = false)
        assertEquals(Roles.STATION, second.role.value)
        assertFalse(second.onboardingShown.value)
    }

    @Test
    fun chipsStepTheSettingsAndStoreThem() {
        launch()
        val quality = controller.videoQuality.value
        val level = controller.motionLevel.value
        compose.onNodeWithText("Quality").performClick()
        compose.onNodeWithText("Night vision").performClick()
        compose.onNodeWithText("Motion alerts").performClick()
        // Each chip steps its setting once. Quality changes and night vision turns on, and each
        // new value must equal what the stored setting reads back.
        assertNotEquals(quality, controller.videoQuality.value)
        assertEquals(controller.videoQuality.value, VideoQuality.current())
        assertTrue(controller.nightVision.value && NightVision.enabled(app))
        // The motion level moves to the next of its levels and wraps with % 3, so ordinal 2 would
        // go to 0.
        assertEquals(Motion.Level.entries[(level.ordinal + 1) % 3], controller.motionLevel.value)
        assertEquals(controller.motionLevel.value, Motion.level(app))
        compose.onNodeWithText("On").assertExists()
    }

    @Test
    fun newCodeRotatesTheTokenAndTheQrShowsIt() {
        launch()
        val before = controller.token
        compose.onNodeWithText("New code").performClick()
        assertNotEquals(before, controller.token)
        // The QR is captured from its node's pixels and decoded with ZXing, and its pairing
        // payload must carry the new token.
        val qr = compose.onNodeWithContentDescription("Scan this code with the parent phone").captureToImage().asAndroidBitmap()
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        assertEquals(controller.token, PairingPayload.decode(text)!!.token)
    }

    @Test
    fun stopStopsTheServiceAndFinishes() {
        // With camera and audio granted, launch starts StationService.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val activity = launch()
        assertEquals(StationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        compose.onNodeWithText("Stop streaming").performClick()
        assertEquals(StationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun remoteShutdownFinishes() {
        val activity = launch()
        controller.remoteShutdown.value = true
        // A change made outside composition reaches Compose only once apply notifications are
        // sent; waitUntil then gives the activity time to finish.
        Snapshot.sendApplyNotifications()
        compose.waitUntil { activity.isFinishing }
    }

    @Test
    fun languageChangeStoresItAndRecreates() {
        launch()
        compose.onNodeWithText("☰").performClick()
        compose.onNodeWithText("Русский").performClick()
        assertEquals("ru", Locales.current(app))
        // The activity is recreated, so the Russian label is polled for and not asserted at once;
        // assertExists throws until it appears.
        compose.waitUntil { runCatching { compose.onNodeWithText("Новый код").assertExists() }.isSuccess }
    }

    @Test
    fun licenceCodeIsRefused() {
        launch()
        compose.onNodeWithText("☰").performClick()
        compose.onNodeWithText("Remove ads").performClick()
        // Any text goes into the only text field, and the screen must refuse it.
        compose.onNode(hasSetTextAction()).performTextInput("ANY-CODE")
        compose.onNodeWithText("Activate").performClick()
        compose.onNodeWithText("Invalid code").assertExists()
    }

    @Test
    fun interstitialShowsWhenResumedAndBackIsSwallowedAfterIt() {
        val activity = launch()
        // After launch an AlertDialog interstitial appears, and the activity holds it while it
        // shows.
        compose.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertNotNull(activity.interstitial)
        // Dismissing it clears activity.interstitial and sets swallowBackUntil to a future uptime.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.interstitial)
        assertTrue(activity.swallowBackUntil > SystemClock.uptimeMillis())
        // A back press inside that window is consumed, so the activity keeps running.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
    }
}
