package dev.obvolio.station.parent

/** Заряд и факт зарядки одной Станции. */
data class BatteryState(val percent: Int, val charging: Boolean)
