package com.solnomex.taply.core

import android.content.SharedPreferences
import java.security.SecureRandom
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** The phone's Solana account: an ed25519 keypair whose public key is the address. */
class Wallet private constructor(private val key: Ed25519PrivateKeyParameters) {
    val publicKey: ByteArray = key.generatePublicKey().encoded
    val address: String = Base58.encode(publicKey)
    val shortAddress: String get() = shorten(address)

    /** The 64-byte secret (seed, then public key) in base58: the form Phantom and solana-keygen export. */
    val exportedSecretKey: String get() = Base58.encode(key.encoded + publicKey)

    /** The ed25519 signature of [message]. */
    fun sign(message: ByteArray): ByteArray = Ed25519Signer().run {
        init(true, key)
        update(message, 0, message.size)
        generateSignature()
    }

    companion object {
        private const val SECRET = "walletSecret"

        /** Where the key is kept; set where the program creates its objects, before the first load. */
        lateinit var storage: SharedPreferences

        /** The wallet kept on this phone, or a new one, kept. */
        fun loadOrCreate(): Wallet = storage.getString(SECRET, null)?.let(::fromSecret) ?: regenerate()

        /** A new wallet that replaces the kept one. */
        fun regenerate(): Wallet = keep(Wallet(Ed25519PrivateKeyParameters(SecureRandom())))

        /**
         * The wallet of a base58 64-byte secret or its JSON byte array, kept; null when it isn't a
         * valid key (wrong length, a character outside base58, a public half that doesn't match).
         */
        fun imported(secret: String): Wallet? = fromSecret(secret)?.let(::keep)

        /** Erases the kept key. */
        fun forget() {
            storage.edit().remove(SECRET).apply()
        }

        fun shorten(address: String): String =
            if (address.length <= 10) address else "${address.take(4)}…${address.takeLast(4)}"

        private fun fromSecret(secret: String): Wallet? {
            val bytes = decode(secret.trim())?.takeIf { it.size == 64 } ?: return null
            val wallet = Wallet(Ed25519PrivateKeyParameters(bytes, 0))
            return wallet.takeIf { it.publicKey.contentEquals(bytes.copyOfRange(32, 64)) }
        }

        private fun decode(text: String): ByteArray? =
            if (!text.startsWith("[")) Base58.decode(text)
            else runCatching {
                val numbers = json.parseToJsonElement(text).jsonArray.map { it.jsonPrimitive.int }
                if (numbers.any { it !in 0..255 }) null else ByteArray(numbers.size) { numbers[it].toByte() }
            }.getOrNull()

        private fun keep(wallet: Wallet): Wallet {
            storage.edit().putString(SECRET, wallet.exportedSecretKey).apply()
            return wallet
        }
    }
}
