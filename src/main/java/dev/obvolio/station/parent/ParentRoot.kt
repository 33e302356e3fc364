/*
 * Builds the viewer side's Compose UI. ParentRoot collects the controller's connection phase and
 * shows one screen. Picture-in-picture shows only video; otherwise settings, then the QR scanner,
 * otherwise the idle station list, the live view or a status screen for the phase. Screens read
 * ParentController state flows and call its methods. Flags held by ParentActivity (inPipState,
 * settingsShown, scannerShown) switch between screens. VideoSurface attaches the controller's
 * video track to a SurfaceViewRenderer and, in the live view, turns pinch and pan gestures into
 * shared zoom state.
 */
package dev.obvolio.station.parent

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import dev.obvolio.protocol.PairingPayload
import dev.obvolio.station.R
import dev.obvolio.station.monetization.Monetization
import dev.obvolio.station.ui.AccentColor
import dev.obvolio.station.ui.BgColor
import dev.obvolio.station.ui.BigTypography
import dev.obvolio.station.ui.CardColor
import dev.obvolio.station.ui.DarkScheme
import dev.obvolio.station.ui.TextSecondary
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * Short name for the holder of the prebuilt composable contents passed to the buttons, menus and
 * dialogs below.
 */
private typealias Singletons = ComposableSingletonsParentActivity

/**
 * Корень экрана родителя: настройки, сканер или экран фазы подключения; в PiP — только видео.
 */
@Composable
fun ParentRoot(controller: ParentController, activity: ParentActivity) {
    val phase by controller.phase.collectAsState()
    /** После «остановить станцию» каждый 10-й раз просим оценку. */
    val askRate = remember { mutableStateOf(false) }

    // Реклама при подключении — один раз на подключение, начатое пользователем.
    LaunchedEffect(phase) {
        // Runs on every phase change. The flag is cleared before the ad is shown, so a later
        // return to Connected shows no second ad unless the controller sets connectAdPending
        // again.
        if (phase is ParentPhase.Connected && controller.connectAdPending) {
            controller.connectAdPending = false
            activity.showConnectAdIfAllowed()
        }
    }
    // These collectors are keyed on Unit, so they start once and keep running while ParentRoot is
    // composed, whichever screen is on top.
    LaunchedEffect(Unit) { controller.videoSize.collect(ViewerPipCollector(activity, controller)) }
    LaunchedEffect(Unit) { activity.recorder.events.collect(RecordingEventCollector(activity)) }
    // Collected while the activity shows: a warning can come right after hello_ok, before LiveScreen.
    LaunchedEffect(Unit) {
        // Each warning becomes a long toast: the critical text when critical is set, otherwise the
        // low-battery text, both formatted with the percent.
        controller.batteryWarnings.collect { w ->
            val text = activity.getString(if (w.critical) R.string.parent_battery_critical else R.string.parent_battery_low, w.percent)
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
        }
    }

    MaterialTheme(colorScheme = DarkScheme, typography = BigTypography) {
        Surface(Modifier.fillMaxSize(), color = BgColor) {
            // Order matters: PiP overrides everything, then settings, then the scanner; only when
            // none of these is shown does the phase choose the screen.
            when {
                activity.inPipState.value -> VideoSurface(controller, zoomable = false)
                activity.settingsShown.value -> ParentSettingsScreen(activity)
                activity.scannerShown.value -> Scanner(controller, activity)
                else -> when (val p = phase) {
                    ParentPhase.Idle -> IdleScreen(controller, activity)
                    ParentPhase.Connected -> LiveScreen(controller, activity, askRate)
                    else -> StatusScreen(p, controller, activity)
                }
            }
        }
        // The rate dialog is outside the Surface's when, so it can appear over whichever screen is
        // current.
        if (askRate.value) RateDialog(activity) { askRate.value = false }
    }
}

@Composable
private fun Scanner(controller: ParentController, activity: ParentActivity) {
    // Text that does not decode as a pairing payload only shows a toast and leaves the scanner
    // open for another try; valid text closes the scanner and starts connecting.
    QrScannerScreen(
        onQrFound = { text ->
            val info = PairingPayload.decode(text)
            if (info == null) {
                Toast.makeText(activity, R.string.parent_qr_not_found, Toast.LENGTH_SHORT).show()
            } else {
                activity.scannerShown.value = false
                controller.connect(info)
            }
        },
        onClose = { activity.scannerShown.value = false },
    )
}

// ── Нет подключения ───────────────────────────────────────────────────────

@Composable
private fun IdleScreen(controller: ParentController, activity: ParentActivity) {
    val context = LocalContext.current
    val saved by controller.savedStations.collectAsState()
    // Created once per composition of this screen from the application context, so the discoverer
    // holds no reference to the activity.
    val nsd = remember { NsdDiscoverer(context.applicationContext) }
    // Станции в сети ищем, только пока этот экран виден.
    DisposableEffect(nsd) {
        nsd.start()
        // Returned as the effect's disposable; it runs when the idle screen leaves composition.
        NsdStopDisposable(nsd)
    }
    val found by nsd.stations.collectAsState()
    var forget by remember { mutableStateOf<SavedStation?>(null) }

    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            ParentMenu(controller, activity, connected = false, content = Singletons.homeMenuIconText)
        }
        Button(onClick = { activity.openScanner() }, modifier = Modifier.fillMaxWidth(), content = Singletons.scanQrText)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (saved.isNotEmpty()) item { SectionTitle(stringResource(R.string.parent_saved_title)) }
            items(saved) { station ->
                // Станция, которую видно в сети под её именем, подключается по найденному адресу.
                val seen = found.firstOrNull { it.name == station.name }
                // When NSD sees a saved station under the same name, its current address wins. For
                // example, a saved station announced at host h and port p shows "h:p", and
                // connectSaved receives a copy with that host and port and all other fields kept.
                // If the station is not seen, the saved host is shown and used as stored.
                StationRow(station.displayName(), seen?.let { "${it.host}:${it.port}" } ?: station.host, onClick = {
                    controller.connectSaved(seen?.let { station.copy(host = it.host, port = it.port) } ?: station)
                }) {
                    IconButton(onClick = { forget = station }, content = Singletons.forgetIconText)
                }
            }
            // Stations whose name matches a saved one appear only in the saved section, never
            // twice.
            val others = found.filter { f -> saved.none { it.name == f.name } }
            if (others.isNotEmpty()) item { SectionTitle(stringResource(R.string.parent_found_title)) }
            // Без токена к найденной станции не подключиться — её QR-код всё равно нужен.
            items(others) { StationRow(it.name, "${it.host}:${it.port}", onClick = { activity.openScanner() }) {} }
        }
    }
    forget?.let { station ->
        AlertDialog(
            onDismissRequest = { forget = null },
            text = { Text(stringResource(R.string.parent_forget_confirm, station.displayName())) },
            confirmButton = {
                TextButton(onClick = { controller.forgetStation(station); forget = null }, content = Singletons.forgetText)
            },
            dismissButton = { TextButton(onClick = { forget = null }, content = Singletons.cancelText) },
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = TextSecondary, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun StationRow(title: String, subtitle: String, onClick: () -> Unit, trailing: @Composable () -> Unit) {
    // The whole card is clickable; the trailing slot holds extra actions such as the forget button
    // and may be empty.
    Surface(color = CardColor, shape = RoundedCornerShape(16.dp), modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
            }
            trailing()
        }
    }
}

// ── Подключение, ожидание, ошибка ─────────────────────────────────────────

@Composable
private fun StatusScreen(phase: ParentPhase, controller: ParentController, activity: ParentActivity) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only Connecting, Busy, Reconnecting and Failed draw anything; any other phase leaves an
        // empty column.
        when (phase) {
            is ParentPhase.Connecting -> {
                CircularProgressIndicator()
                Text(stringResource(R.string.parent_connecting, phase.station))
                TextButton(onClick = { controller.disconnect() }, content = Singletons.connectingCancelText)
            }
            is ParentPhase.Busy -> {
                CircularProgressIndicator()
                Text(stringResource(R.string.parent_busy, phase.station))
                TextButton(onClick = { controller.disconnect() }, content = Singletons.busyCancelText)
            }
            is ParentPhase.Reconnecting -> {
                // Обратный отсчёт до следующей попытки.
                var left by remember(phase) { mutableIntStateOf(phase.retryInSec) }
                // Because the counter and the effect are both keyed on phase, each new
                // Reconnecting phase restarts the count from retryInSec, and the count stops at
                // zero. Example: retryInSec 5 shows 5, 4, 3, 2, 1, 0 over five seconds.
                LaunchedEffect(phase) { while (left > 0) { delay(1000); left-- } }
                // hadStream separates losing a stream that was playing from never reaching the
                // station.
                Text(
                    stringResource(
                        if (phase.hadStream) R.string.parent_reconnecting_lost else R.string.parent_reconnecting_unreachable,
                        phase.station,
                    ),
                )
                // Shows the attempt number together with the seconds left, as counted above.
                Text(stringResource(R.string.parent_retry_in, phase.attempt, left), color = TextSecondary)
                Button(onClick = { controller.retryNow() }, content = Singletons.retryNowText)
                TextButton(onClick = { controller.disconnect() }, content = Singletons.reconnectingCancelText)
            }
            is ParentPhase.Failed -> {
                Text(
                    stringResource(
                        when (phase.reason) {
                            // The when is used as a value and has no else, so a new FailureReason
                            // case will not compile until it gets a string here.
                            FailureReason.BAD_TOKEN -> R.string.parent_failed_bad_token
                            FailureReason.UNTRUSTED -> R.string.parent_failed_untrusted
                            FailureReason.REPLACED -> R.string.parent_failed_replaced
                            FailureReason.STOPPED -> R.string.parent_failed_stopped
                        },
                    ),
                )
                // Disconnects first to leave the Failed phase, then opens the scanner to take a
                // fresh QR code.
                Button(onClick = { controller.disconnect(); activity.openScanner() }, content = Singletons.scanAgainText)
                TextButton(onClick = { controller.disconnect() }, content = Singletons.cancelText)
            }
            else -> Unit
        }
    }
}

// ── Просмотр ──────────────────────────────────────────────────────────────

@Composable
private fun LiveScreen(controller: ParentController, activity: ParentActivity, askRate: androidx.compose.runtime.MutableState<Boolean>) {
    val context = LocalContext.current
    // Each flow is collected on its own, so a change in any one of them recomposes the overlay.
    val settings by controller.settings.collectAsState()
    val battery by controller.battery.collectAsState()
    val latency by controller.latencyMs.collectAsState()
    val notice by controller.notice.collectAsState()
    val stall by controller.stallActive.collectAsState()
    val alert by controller.alertActive.collectAsState()
    val others by controller.otherViewers.collectAsState()
    val name by controller.stationName.collectAsState()
    val track by controller.videoTrack.collectAsState()
    // Gives the photo button access to the renderer that VideoSurface creates inside its
    // AndroidView.
    val holder = remember { RenderHolder() }
    var controlsShown by remember { mutableStateOf(true) }
    // Starts from the controller's mutedInternal value; after that the screen keeps its own copy
    // and passes each toggle to setMuted.
    var muted by remember { mutableStateOf(controller.mutedInternal) }
    var confirmStop by remember { mutableStateOf(false) }
    // Read from the recorder's state, so starting or stopping a recording updates the record
    // segment.
    val recording = activity.recorder.recording.value

    Box(Modifier.fillMaxSize()) {
        VideoSurface(controller, zoomable = true, holder = holder, onTap = { controlsShown = !controlsShown })
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name ?: "", color = Color.White, modifier = Modifier.weight(1f))
                latency?.let { Text(stringResource(R.string.parent_latency, it), color = TextSecondary) }
                battery?.let {
                    Spacer(Modifier.padding(4.dp))
                    // A charging station gets a lightning prefix before the percentage.
                    Text((if (it.charging) "⚡" else "") + stringResource(R.string.parent_battery_level, it.percent), color = Color.White)
                }
                ParentMenu(controller, activity, connected = true, content = Singletons.liveMenuIconText)
            }
            // The motion alert banner stays until acknowledgeMotion clears alertActive.
            if (alert) Banner(stringResource(R.string.parent_motion_alert), Color(0xFFC62828)) {
                TextButton(onClick = { controller.acknowledgeMotion() }) { Text(stringResource(R.string.parent_acknowledge), color = Color.White) }
            }
            // Only the notice "night_pool" has a banner; any other notice value is ignored here.
            if (notice == "night_pool") Banner(stringResource(R.string.parent_night_notice), CardColor) {}
            if (stall) Banner(stringResource(R.string.parent_stall), CardColor) {}
            if (others.isNotEmpty()) {
                // Each other viewer is listed by name, or by the first six characters of its
                // viewerId when the name is blank.
                Text(stringResource(R.string.parent_other_viewers, others.joinToString { it.name.ifBlank { it.viewerId.take(6) } }), color = TextSecondary)
            }
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            AnimatedVisibility(controlsShown, content = Singletons.controlsGradient)
        }
        if (controlsShown) {
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Segment order sets the indices handled below: 0 quality, 1 night vision, 2
                // motion, 3 mute, 4 photo, 5 record. Reordering the list means changing the when
                // to match.
                SegmentCapsule(
                    listOf(
                        CapsuleSegment(android.R.drawable.ic_menu_view, label = stringResource(qualityLabel(settings.quality))),
                        CapsuleSegment(
                            android.R.drawable.star_off, android.R.drawable.star_on, alt = settings.nightVision,
                            label = stringResource(if (settings.nightVision) R.string.night_on else R.string.night_off), tinted = settings.nightVision,
                        ),
                        CapsuleSegment(android.R.drawable.ic_menu_compass, label = stringResource(motionLabel(settings.motionLevel))),
                        CapsuleSegment(
                            android.R.drawable.ic_lock_silent_mode_off, android.R.drawable.ic_lock_silent_mode, alt = muted,
                            label = stringResource(if (muted) R.string.parent_unmute else R.string.parent_mute),
                        ),
                        CapsuleSegment(android.R.drawable.ic_menu_camera, label = stringResource(R.string.parent_photo)),
                        CapsuleSegment(
                            android.R.drawable.presence_video_online, android.R.drawable.presence_video_busy, alt = recording,
                            label = stringResource(if (recording) R.string.parent_recording else R.string.parent_record),
                            tinted = recording, pulse = recording,
                        ),
                    ),
                ) { index ->
                    when (index) {
                        0 -> controller.setQuality(next(QUALITIES, settings.quality))
                        1 -> controller.setNightVision(!settings.nightVision)
                        2 -> controller.setMotionLevel(next(MOTION_LEVELS, settings.motionLevel))
                        3 -> { muted = !muted; controller.setMuted(muted) }
                        // Adds a frame listener at scale 1f to the current renderer to capture a
                        // frame; nothing happens until the renderer exists.
                        4 -> holder.renderer.get()?.let { it.addFrameListener(SnapshotFrameListener(activity, context, it), 1f) }
                        // Stops a running recording; otherwise starts one on the current track.
                        // With no track yet, the tap does nothing.
                        5 -> if (recording) activity.recorder.stop() else track?.let { activity.recorder.start(it) }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    GhostPill(stringResource(R.string.parent_pip), active = false, onClick = { activity.enterPip(controller) }, modifier = Modifier.weight(1f))
                    GhostPill(stringResource(R.string.parent_stop_station), active = true, onClick = { confirmStop = true }, modifier = Modifier.weight(1f))
                }
            }
        } else {
            // With the controls hidden, only this button remains to bring them back.
            TextButton(onClick = { controlsShown = true }, modifier = Modifier.align(Alignment.BottomCenter), content = Singletons.showControlsText)
        }
    }
    // Stopping needs confirmation. After stopStation, ParentSettings decides whether to ask for a
    // rating; setting askRate makes ParentRoot show RateDialog.
    if (confirmStop) {
        AlertDialog(
            onDismissRequest = { confirmStop = false },
            text = { Text(stringResource(R.string.parent_stop_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmStop = false
                    controller.stopStation()
                    if (ParentSettings.shouldAskForReview(context)) askRate.value = true
                }, content = Singletons.stopStationText)
            },
            dismissButton = { TextButton(onClick = { confirmStop = false }, content = Singletons.busyCancelText) },
        )
    }
}

/**
 * Cycling orders for the quality and motion segments; they are compared with the settings as plain
 * strings.
 */
private val QUALITIES = listOf("LOW", "MEDIUM", "HIGH")
/**
 * Example for next: "HIGH" is index 2, and (2 + 1) % 3 = 0 gives "LOW". An unknown value has index
 * -1, and (-1 + 1) % 3 = 0 gives the first value too.
 */
private val MOTION_LEVELS = listOf("OFF", "NORMAL", "SENSITIVE")

/** Следующее значение по кругу; неизвестное — первое. */
private fun next(values: List<String>, current: String) = values[(values.indexOf(current) + 1) % values.size]

/**
 * An unknown quality falls back to the medium label, just as an unknown motion level falls back to
 * normal below.
 */
private fun qualityLabel(quality: String) = when (quality) {
    "LOW" -> R.string.quality_low
    "HIGH" -> R.string.quality_high
    else -> R.string.quality_medium
}

private fun motionLabel(level: String) = when (level) {
    "OFF" -> R.string.motion_off
    "SENSITIVE" -> R.string.motion_sensitive
    else -> R.string.motion_normal
}

@Composable
private fun Banner(text: String, color: Color, action: @Composable () -> Unit) {
    Surface(color = color, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, color = Color.White, modifier = Modifier.weight(1f))
            action()
        }
    }
}

/** Видео станции: рендер на треке контроллера, щипок — зум, сдвиг — панорама. */
@Composable
private fun VideoSurface(
    controller: ParentController,
    zoomable: Boolean,
    holder: RenderHolder = remember { RenderHolder() },
    onTap: () -> Unit = {},
) {
    val trackState = controller.videoTrack.collectAsState()
    // Set by the AndroidView factory once the renderer exists; the effects below and the gesture
    // handler read it.
    val rendererReady = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    // Kept current by onSizeChanged and passed with the zoom state to the gesture handler and
    // applyZoom.
    val boxSize = remember { mutableStateOf(IntSize.Zero) }
    val zoom = remember { VideoZoomState() }
    val scale = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val scope = rememberCoroutineScope()
    var gestures = Modifier.fillMaxSize().clipToBounds().onSizeChanged { boxSize.value = it }
    // Without zoomable, as in PiP, no gesture or tap handlers are attached at all.
    if (zoomable) {
        gestures = gestures
            .pointerInput(Unit, VideoSurfaceGestureHandler(zoom, scope, boxSize, rendererReady, scale, offset))
            .pointerInput(Unit) {
                detectTransformGestures { _, pan, zoomChange, _ ->
                    val now = System.nanoTime()
                    // Seconds since the previous transform event; this is 0 on the first event,
                    // while lastTime is still 0, so velocities are not updated then.
                    val dt = if (zoom.lastTime == 0L) 0f else (now - zoom.lastTime) / 1e9f
                    zoom.lastTime = now
                    // Example: scale 2 with zoomChange 1.1 gives 2.2; the result is clamped to
                    // between 0.8 and 1.25 × MAX_ZOOM.
                    val newScale = (zoom.scale * zoomChange).coerceIn(0.8f, MAX_ZOOM * 1.25f)
                    if (dt > 0f) {
                        // Velocities are per second: a 30 px pan over 0.016 s gives 1875 px/s.
                        zoom.velocityScale = (newScale - zoom.scale) / dt
                        zoom.velocityX = pan.x / dt
                        zoom.velocityY = pan.y / dt
                    }
                    zoom.scale = newScale
                    zoom.offsetX += pan.x
                    zoom.offsetY += pan.y
                    applyZoom(zoom, rendererReady, boxSize)
                }
            }
            .clickable(onClick = onTap)
    }
    Box(gestures.background(Color.Black)) {
        // The factory runs once per AndroidView. It initialises the renderer with the controller's
        // EGL context, sets aspect-fit scaling, and publishes the renderer to holder and
        // rendererReady.
        AndroidView(
            factory = { ctx ->
                SurfaceViewRenderer(ctx).apply {
                    init(controller.eglContext, null)
                    setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                    holder.renderer.set(this)
                    rendererReady.value = this
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        val renderer = rendererReady.value
        if (renderer != null) {
            // Keyed only on the renderer, so its disposable runs once, when this renderer leaves
            // composition.
            DisposableEffect(renderer) { SurfaceReleaseDisposable(holder, renderer, this) }
            // Keyed on renderer and track: a track change disposes the old effect and adds the
            // renderer as a sink to the new track; a null track gets nothing.
            DisposableEffect(renderer, trackState.value) {
                trackState.value?.addSink(renderer)
                VideoTrackSinkDisposable(this, renderer, trackState)
            }
        }
    }
}

// ── Меню и диалоги ────────────────────────────────────────────────────────

@Composable
private fun ParentMenu(
    controller: ParentController,
    activity: ParentActivity,
    connected: Boolean,
    content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
) {
    // open controls the dropdown; history controls the history dialog.
    var open by remember { mutableStateOf(false) }
    var history by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }, content = content)
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = CardColor) {
            TextButton(onClick = { open = false; activity.settingsShown.value = true }, content = Singletons.settingsText)
            TextButton(onClick = { open = false; history = true }, content = Singletons.historyText)
            if (connected) {
                TextButton(onClick = { open = false; controller.disconnect() }, content = Singletons.disconnectStationText)
            }
            TextButton(onClick = { open = false; openPage(activity, Monetization.TERMS_URL) }, content = Singletons.termsText)
            TextButton(onClick = { open = false; openPage(activity, Monetization.PRIVACY_URL) }, content = Singletons.privacyText)
            // Change role appears as an accent pill, set apart from the plain menu items.
            Surface(
                onClick = { open = false; activity.changeRole() },
                color = AccentColor,
                shape = RoundedCornerShape(50),
                modifier = Modifier.padding(8.dp),
                content = Singletons.changeRoleText,
            )
        }
    }
    // The history dialog sits outside the dropdown, so it stays open after the menu closes.
    if (history) HistoryDialog(controller) { history = false }
}

@Composable
private fun HistoryDialog(controller: ParentController, onClose: () -> Unit) {
    val events by controller.alertHistory.collectAsState()
    // Remembered so it is built once per dialog, with the default locale's short date and medium
    // time.
    val format = remember { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM) }
    AlertDialog(
        onDismissRequest = onClose,
        title = Singletons.historyTitleText,
        text = {
            if (events.isEmpty()) {
                Text(stringResource(R.string.parent_hist_empty))
            } else {
                // A fixed 320 dp height keeps a long history scrolling inside the dialog.
                LazyColumn(Modifier.height(320.dp)) {
                    // Each entry shows its ts timestamp in milliseconds and the on or off motion
                    // text.
                    items(events) { e ->
                        Text(format.format(Date(e.ts)) + " — " + stringResource(if (e.on) R.string.hist_motion_on else R.string.hist_motion_off))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.parent_close)) } },
    )
}

@Composable
private fun RateDialog(activity: ParentActivity, onClose: () -> Unit) {
    // Accepting marks the review as given before opening the store listing; dismissing only closes
    // the dialog.
    AlertDialog(
        onDismissRequest = onClose,
        title = Singletons.rateTitleText,
        text = Singletons.rateMessageText,
        confirmButton = {
            TextButton(onClick = {
                ParentSettings.markReviewGiven(activity)
                openPage(activity, Monetization.STORE_URL)
                onClose()
            }, content = Singletons.rateActionText)
        },
        dismissButton = { TextButton(onClick = onClose, content = Singletons.rateDismissText) },
    )
}

/**
 * If starting the view activity fails, for example because no app handles the link, the failure is
 * ignored.
 */
private fun openPage(activity: ParentActivity, url: String) {
    runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
