/*
 * Turns one WebRTC stats report into a StatsSnapshot and resumes the waiting coroutine with it.
 * Inbound video and audio RTP entries and candidate pairs fill separate fields, and any field the
 * report lacks stays null.
 */
package dev.obvolio.station.parent

import kotlinx.coroutines.CancellableContinuation
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport
import kotlin.math.roundToInt

internal class FetchStatsCallback(
    private val cont: CancellableContinuation<ParentController.StatsSnapshot>,
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        var framesDecoded: Long? = null
        var frameWidth: Int?     = null
        var frameHeight: Int?    = null
        var rttMs: Int?          = null
        var bytesReceived: Long? = null
        var audioEnergy: Double? = null

        // When several entries of one kind appear, the last one iterated sets each field.
        report.statsMap.values.forEach { stats ->
            when (stats.type) {
                "inbound-rtp" -> {
                    // Falls back to mediaType when kind is missing or not a string; an entry with
                    // neither matches no branch below.
                    val kind = stats.members["kind"] as? String
                        ?: stats.members["mediaType"] as? String
                    if (kind == "video") {
                        (stats.members["framesDecoded"] as? Number)?.let { framesDecoded = it.toLong() }
                        (stats.members["frameWidth"] as? Number)?.let { frameWidth = it.toInt() }
                        (stats.members["frameHeight"] as? Number)?.let { frameHeight = it.toInt() }
                    }
                    if (kind == "audio") {
                        (stats.members["bytesReceived"] as? Number)?.let { bytesReceived = it.toLong() }
                        (stats.members["totalAudioEnergy"] as? Number)?.let { audioEnergy = it.toDouble() }
                    }
                }
                "candidate-pair" -> {
                    val rtt = (stats.members["currentRoundTripTime"] as? Number)?.toDouble()
                    // The value is in seconds and negative ones are skipped, so 0.0423 becomes 42
                    // ms.
                    if (rtt != null && rtt >= 0) rttMs = (rtt * 1000).roundToInt()
                }
            }
        }

        // Resumes without a cancellation handler; a continuation may be resumed only once, so each
        // callback serves a single stats request.
        cont.resume(
            ParentController.StatsSnapshot(
                decoded     = framesDecoded,
                width       = frameWidth,
                height      = frameHeight,
                rttMs       = rttMs,
                audioBytes  = bytesReceived,
                audioEnergy   = audioEnergy,
            ),
            null,
        )
    }
}
