package com.solnomex.taply.model

import com.solnomex.taply.core.json
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A packet exchanged between two peers, encoded as JSON.
 *
 * It covers a handshake ([Kind.HELLO]), a charge
 * ([Kind.CHARGE]/[Kind.ACCEPTED]/[Kind.DECLINED]), and the settlement result
 * ([Kind.PAID]/[Kind.FAILED]).
 */
@Serializable
data class TapPacket(
    val kind: Kind,

    /** Set on [Kind.HELLO]: who is sending this packet. */
    val profile: PeerProfile? = null,

    /** The amount, in lamports. Set on [Kind.CHARGE] and [Kind.PAID]. */
    val lamports: Long? = null,

    /** Free-text memo attached to a charge. */
    val note: String? = null,

    /** Transaction signature, set on [Kind.PAID]. */
    val signature: String? = null,

    /** Human-readable reason, set on [Kind.FAILED]. */
    val message: String? = null,
) {
    /**
     * The SerialName strings, not the constant names, are what goes on the wire; changing one
     * breaks exchange with peers using the old string.
     */
    @Serializable
    enum class Kind {
        /** Handshake carrying the sender's profile. */
        @SerialName("hello") HELLO,

        /** A request to pay an amount, with an optional note. */
        @SerialName("charge") CHARGE,

        /** The charge was accepted. */
        @SerialName("accepted") ACCEPTED,

        /** The charge was rejected. */
        @SerialName("declined") DECLINED,

        /** The payment went through (carries the signature). */
        @SerialName("paid") PAID,

        /** The flow failed; carries [message]. */
        @SerialName("failed") FAILED,
    }

    /** Serialize to the JSON bytes that go over the wire. */
    fun encode(): ByteArray = json.encodeToString(serializer(), this).toByteArray(Charsets.UTF_8)

    companion object {
        /** Decode bytes from the wire into a packet, or `null` if it isn't a valid one. */
        fun decode(data: ByteArray): TapPacket? = try {
            // Bytes that aren't valid UTF-8 don't throw here; they become replacement characters,
            // so such input fails only at the JSON parse.
            json.decodeFromString(serializer(), data.toString(Charsets.UTF_8))
        } catch (e: Exception) {
            // Malformed JSON, an unknown kind string and a wrong field type all end up as null, so
            // callers can't tell them apart.
            null
        }

        // Each factory sets only the fields its kind uses; the rest stay null.
        fun hello(profile: PeerProfile) = TapPacket(Kind.HELLO, profile = profile)

        fun charge(lamports: Long, note: String?) =
            TapPacket(Kind.CHARGE, lamports = lamports, note = note)

        fun accepted() = TapPacket(Kind.ACCEPTED)

        fun declined() = TapPacket(Kind.DECLINED)

        fun paid(signature: String, lamports: Long) =
            TapPacket(Kind.PAID, lamports = lamports, signature = signature)

        fun failed(message: String) = TapPacket(Kind.FAILED, message = message)
    }
}
