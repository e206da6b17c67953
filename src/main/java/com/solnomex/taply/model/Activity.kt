/*
 * Stores one serializable activity-history entry and derives its display text: an SOL amount
 * string from lamports, a title chosen by direction, and a sign prefix.
 */
package com.solnomex.taply.model

import com.solnomex.taply.core.lamportsToSolString
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One row in activity history. */
@Serializable
data class Activity(
    val id: String = UUID.randomUUID().toString(),
    val direction: Direction,
    val lamports: Long,
    val counterpartyName: String,
    val counterpartyAddress: String,
    val signature: String? = null,
    val note: String? = null,
    val date: Long,
    val status: Status,
) {
    /**
     * Serialized under lowercase names such as "sent", so stored data holds those strings and not
     * the constant names.
     */
    @Serializable
    enum class Direction {
        @SerialName("sent") SENT,
        @SerialName("received") RECEIVED,
        @SerialName("airdrop") AIRDROP,
    }

    @Serializable
    enum class Status {
        @SerialName("pending") PENDING,
        @SerialName("confirmed") CONFIRMED,
        @SerialName("failed") FAILED,
    }

    /**
     * Recomputed on every read, and serialization skips it because this getter-only property has
     * no backing field.
     */
    val amountString: String get() = lamportsToSolString(lamports)

    val title: String
        get() = when (direction) {
            Direction.SENT -> "Paid $counterpartyName"
            Direction.RECEIVED -> "From $counterpartyName"
            // Airdrop titles ignore counterpartyName.
            Direction.AIRDROP -> "Devnet faucet"
        }

    /** Row display: "−" for sends, "+" otherwise. */
    val signPrefix: String get() = if (direction == Direction.SENT) "−" else "+"
}
