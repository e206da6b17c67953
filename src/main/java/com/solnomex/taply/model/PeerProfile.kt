package com.solnomex.taply.model

import com.solnomex.taply.core.Wallet
import kotlinx.serialization.Serializable

/**
 * A peer account: [name] is the display nickname, [address] is the account's address.
 */
@Serializable
data class PeerProfile(
    val name: String,
    val address: String,
) {
    /** Shortened display form of [address]. */
    val shortAddress: String get() = Wallet.shorten(address)

    /** Up to two initials for the avatar disc, or "?" when the name has none. */
    val initials: String
        get() = name.split(' ', '\'')
            .filter { it.isNotEmpty() && it.first().isLetter() }
            .take(2)
            .joinToString("") { it.first().toString() }
            .ifEmpty { "?" }
            .uppercase()
}
