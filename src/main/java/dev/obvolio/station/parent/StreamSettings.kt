/*
 * Immutable stream options; the defaults are medium quality, night vision off and normal motion
 * level.
 */
package dev.obvolio.station.parent

data class StreamSettings(
    val quality: String = "MEDIUM",
    val nightVision: Boolean = false,
    val motionLevel: String = "NORMAL",
)
