/*
 * Defines the closed set of signaling messages. Each subtype is tagged by its serial name, and the
 * sealed interface lets the serializer know every subtype. A new message therefore needs a new
 * subtype here with a unique serial name.
 */
package dev.obvolio.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Signaling message, serialized polymorphically by its serial name. */
@Serializable
sealed interface SignalMessage {
    /**
     * Fields with defaults may be missing from input: name then decodes as an empty string and
     * viewerId as null.
     */
    @Serializable
    @SerialName("hello")
    data class Hello(
        val token: String,
        val client: String,
        val name: String = "",
        val viewerId: String? = null,
    ) : SignalMessage

    @Serializable
    @SerialName("hello_ok")
    data class HelloOk(
        val station: String,
        val video: String,
    ) : SignalMessage

    @Serializable
    @SerialName("hello_err")
    data class HelloErr(val code: String) : SignalMessage

    @Serializable
    @SerialName("offer")
    data class Offer(val sdp: String) : SignalMessage

    @Serializable
    @SerialName("answer")
    data class Answer(val sdp: String) : SignalMessage

    /**
     * sdpMLineIndex defaults to 0, so a message without an index decodes the same as one with
     * index 0.
     */
    @Serializable
    @SerialName("ice")
    data class Ice(
        val candidate: String,
        val sdpMid: String? = null,
        val sdpMLineIndex: Int = 0,
    ) : SignalMessage

    @Serializable
    @SerialName("notice")
    data class Notice(val code: String) : SignalMessage

    /**
     * Every option is nullable with a null default, so one Setting can carry any subset of
     * options, and the options left out stay null.
     */
    @Serializable
    @SerialName("setting")
    data class Setting(
        val quality: String? = null,
        val nightVision: Boolean? = null,
        val motionAlert: Boolean? = null,
        val motionLevel: String? = null,
        val ackMotion: Boolean? = null,
    ) : SignalMessage

    /** Кто сейчас смотрит станцию; рассылается при каждом изменении состава зрителей. */
    @Serializable
    @SerialName("viewers")
    data class Viewers(val viewers: List<Viewer>) : SignalMessage

    /**
     * Viewer neither implements SignalMessage nor has a serial name, so it only travels as an
     * element of Viewers.
     */
    @Serializable
    data class Viewer(val viewerId: String, val name: String = "")

    @Serializable
    @SerialName("battery")
    data class Battery(val percent: Int, val charging: Boolean = false) : SignalMessage

    @Serializable
    @SerialName("alert")
    data class Alert(val event: String, val ts: Long) : SignalMessage

    /**
     * These data objects have no fields, so the serial name alone identifies the message.
     */
    @Serializable
    @SerialName("ping")
    data object Ping : SignalMessage

    @Serializable
    @SerialName("pong")
    data object Pong : SignalMessage

    @Serializable
    @SerialName("bye")
    data object Bye : SignalMessage

    @Serializable
    @SerialName("stop_station")
    data object StopStation : SignalMessage
}
