package dev.obvolio.protocol

import kotlinx.serialization.json.Json

/** JSON сигналинга: тип сообщения — в поле `type`, незнакомые поля пропускаются. */
object SignalCodec {
    private val json = Json {
        classDiscriminator = "type"
        ignoreUnknownKeys = true
    }

    fun encode(message: SignalMessage): String = json.encodeToString(SignalMessage.serializer(), message)

    fun decode(text: String): SignalMessage = json.decodeFromString(SignalMessage.serializer(), text)
}
