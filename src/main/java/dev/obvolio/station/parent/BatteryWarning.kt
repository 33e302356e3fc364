package dev.obvolio.station.parent

/**
 * Снимок заряда для баннера батареи; [critical] — заряд критически низкий.
 */
data class BatteryWarning(val percent: Int, val critical: Boolean)
