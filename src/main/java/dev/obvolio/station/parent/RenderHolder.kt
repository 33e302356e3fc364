package dev.obvolio.station.parent

import java.util.concurrent.atomic.AtomicReference
import org.webrtc.SurfaceViewRenderer

/** Держит рендер, в который приходит видео. */
class RenderHolder { val renderer = AtomicReference<SurfaceViewRenderer?>(null) }
