package com.solnomex.taply.core

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solnomex.taply.appPrefs
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CoreTest {
    private val seed = ByteArray(32) { (it + 1).toByte() }
    private val publicKey = Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded
    private val secret = seed + publicKey

    @Before
    fun keepWallets() {
        appPrefs()
    }

    @Test
    fun transferHasTheSolanaWireLayout() {
        val payer = Wallet.imported(Base58.encode(secret))!!
        val recipient = ByteArray(32) { 9 }
        val blockhash = ByteArray(32) { 7 }
        val tx = Base64.getDecoder().decode(
            SolanaTransaction.signedTransfer(payer, Base58.encode(recipient), 123_456_789L, Base58.encode(blockhash)),
        )
        assertEquals(1, tx[0].toInt())
        val signature = tx.copyOfRange(1, 65)
        val message = tx.copyOfRange(65, tx.size)
        val verifier = Ed25519Signer().apply {
            init(false, Ed25519PrivateKeyParameters(seed, 0).generatePublicKey())
            update(message, 0, message.size)
        }
        assertTrue(verifier.verifySignature(signature))

        val m = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN)
        fun bytes(n: Int) = ByteArray(n).also { m.get(it) }
        assertArrayEquals(byteArrayOf(1, 0, 1, 3), bytes(4))
        assertArrayEquals(publicKey, bytes(32))
        assertArrayEquals(recipient, bytes(32))
        assertArrayEquals(ByteArray(32), bytes(32))
        assertArrayEquals(blockhash, bytes(32))
        assertArrayEquals(byteArrayOf(1, 2, 2, 0, 1, 12), bytes(6))
        assertEquals(2, m.int)
        assertEquals(123_456_789L, m.long)
        assertEquals(0, m.remaining())
    }

    @Test
    fun importTakesBase58OrJsonAndRefusesBadKeys() {
        val address = Base58.encode(publicKey)
        assertEquals(address, Wallet.imported(Base58.encode(secret))!!.address)
        assertEquals(address, Wallet.imported(secret.joinToString(",", "[", "]") { (it.toInt() and 0xff).toString() })!!.address)
        assertEquals(address, Wallet.loadOrCreate().address)
        assertEquals(Base58.encode(secret), Wallet.loadOrCreate().exportedSecretKey)

        assertNull(Wallet.imported(Base58.encode(seed)))                       // 32 bytes, not 64
        assertNull(Wallet.imported(Base58.encode(secret).replaceRange(3, 4, "0"))) // '0' is not base58
        assertNull(Wallet.imported(Base58.encode(seed + ByteArray(32))))      // public half doesn't match
        assertNull(Wallet.imported(secret.joinToString(",", "[", "]") { "256" }))
    }

    @Test
    fun amountsConvertAtTheValuesTheScreensUse() {
        assertEquals("1.5", lamportsToSolString(1_500_000_000L))
        assertEquals("0.000005", lamportsToSolString(5_000L))
        assertEquals("0", lamportsToSolString(0L))
        assertEquals(290_000_000L, 0.29.toLamports())
        assertEquals(10_000_000L, "0.01".toDouble().toLamports())
        assertEquals("1.749995", solString(1_749_995_000L / 1_000_000_000.0))
    }
}
