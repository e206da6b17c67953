package com.solnomex.taply.core

import java.io.ByteArrayOutputStream
import java.util.Base64

/** Builds the legacy Solana transactions Taply sends. */
object SolanaTransaction {
    private val SYSTEM_PROGRAM = ByteArray(32)
    private const val TRANSFER = 2L

    /**
     * The base64 wire form of a transaction holding one System Program transfer of [lamports]
     * from [payer] to [recipient], signed by [payer].
     */
    fun signedTransfer(payer: Wallet, recipient: String, lamports: Long, recentBlockhash: String): String {
        val to = Base58.decode(recipient)?.takeIf { it.size == 32 }
            ?: throw IllegalArgumentException("That isn't a Solana address.")
        val blockhash = Base58.decode(recentBlockhash)?.takeIf { it.size == 32 }
            ?: throw IllegalArgumentException("Solana sent an unreadable blockhash.")
        val message = ByteArrayOutputStream().apply {
            // Header: one signature (the payer); no read-only signers; one read-only account.
            write(byteArrayOf(1, 0, 1))
            // Account keys (all counts are compact-u16, one byte below 128).
            write(3); write(payer.publicKey); write(to); write(SYSTEM_PROGRAM)
            write(blockhash)
            // One instruction: program index 2, accounts [0 from, 1 to], 12 bytes of data.
            write(1); write(2)
            write(2); write(0); write(1)
            write(12); write(littleEndian(TRANSFER, 4)); write(littleEndian(lamports, 8))
        }.toByteArray()
        val transaction = byteArrayOf(1) + payer.sign(message) + message
        return Base64.getEncoder().encodeToString(transaction)
    }

    private fun littleEndian(value: Long, size: Int) = ByteArray(size) { (value shr (8 * it)).toByte() }
}
