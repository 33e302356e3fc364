package dev.obvolio.station.parent

/**
 * Один сегмент пилюли: иконка + подпись.
 *
 * [altIcon] с [alt] — альтернативная иконка сегмента. [desc] по умолчанию равно [label].
 * [tinted] — сегмент подкрашен, [pulse] — сегмент пульсирует.
 */
class CapsuleSegment(
    val icon: Int,
    val altIcon: Int? = null,
    val alt: Boolean = false,
    val label: String,
    val desc: String = label,
    val tinted: Boolean = false,
    val pulse: Boolean = false,
)
