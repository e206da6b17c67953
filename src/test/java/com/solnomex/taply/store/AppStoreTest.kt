package com.solnomex.taply.store

import android.content.ClipboardManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solnomex.taply.core.SolanaCluster
import com.solnomex.taply.core.SolanaRpc
import com.solnomex.taply.core.SolanaTransaction
import com.solnomex.taply.grantNearbyPermissions
import com.solnomex.taply.model.Activity
import com.solnomex.taply.model.TapPacket
import com.solnomex.taply.useCluster
import com.solnomex.taply.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import solana.SolanaRpcServer

@RunWith(AndroidJUnit4::class)
class AppStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = SolanaRpcServer().start()

    @Before
    fun pointAtTheStandIn() {
        useCluster(server)
        grantNearbyPermissions()
    }

    @After
    fun stopServer() = server.close()

    @Test
    fun balanceReadsTheClusterAndAnUnreachableOneLeavesAnError() {
        val store = AppStore(context)
        server.fund(store.wallet.address, 1_250_000_000L)
        runBlocking { store.refreshBalance() }
        assertEquals(1_250_000_000L, store.lamports)
        assertNull(store.balanceError)

        store.rpcOverride = "http://127.0.0.1:1/"
        runBlocking { store.refreshBalance() }
        assertNotNull(store.balanceError)
        runBlocking { store.requestAirdrop() }
        assertNotNull(store.toast)
        assertTrue(store.activity.isEmpty())
    }

    @Test
    fun devnetFaucetAddsOneSolAndTheLogAndSettingsSurviveARestart() {
        val store = AppStore(context)
        store.cluster = SolanaCluster.DEVNET
        store.displayName = "Ada"
        runBlocking { store.requestAirdrop() }

        assertEquals(1_000_000_000L, server.balance(store.wallet.address))
        assertEquals(1_000_000_000L, store.lamports)
        val row = store.activity.single()
        assertEquals(Activity.Direction.AIRDROP, row.direction)
        assertEquals(Activity.Status.CONFIRMED, row.status)

        val restarted = AppStore(context)
        assertEquals(store.activity.toList(), restarted.activity.toList())
        assertEquals(SolanaCluster.DEVNET, restarted.cluster)
        assertEquals("Ada" to server.url, restarted.displayName to restarted.rpcOverride)
        assertEquals(store.wallet.address, restarted.wallet.address)

        restarted.newWallet()
        assertTrue(restarted.activity.isEmpty())
    }

    @Test
    fun copyAddressPutsItOnTheClipboard() {
        val store = AppStore(context)
        store.copyAddress()
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        assertEquals(store.wallet.address, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Address copied", store.toast)
    }

    private fun phones(): Pair<AppStore, AppStore> {
        val payer = AppStore(context).apply { displayName = "Ada" }
        val receiver = AppStore(context).apply { newWallet(); displayName = "Shop" }
        server.fund(payer.wallet.address, 2_000_000_000L)
        return payer to receiver
    }

    @Test
    fun aChargeSettlesBetweenTwoPhones() {
        val (payer, receiver) = phones()
        receiver.startReceiving(250_000_000L, "Coffee")
        payer.startPaying()
        waitFor { payer.phase is AppStore.Phase.Confirm }
        assertEquals(AppStore.Phase.Confirm(250_000_000L, "Coffee"), payer.phase)
        runBlocking { payer.refreshBalance() }

        payer.pay(250_000_000L, "Coffee")
        waitFor { payer.phase is AppStore.Phase.Success && receiver.phase is AppStore.Phase.Success }
        waitFor { payer.lamports < 2_000_000_000L && receiver.lamports > 0 }

        assertEquals(2_000_000_000L - 250_000_000L - 5_000L, payer.lamports)
        assertEquals(250_000_000L, receiver.lamports)
        val sent = payer.activity.first()
        val received = receiver.activity.first()
        assertEquals(Activity.Direction.SENT to Activity.Status.CONFIRMED, sent.direction to sent.status)
        assertEquals(Activity.Direction.RECEIVED to Activity.Status.CONFIRMED, received.direction to received.status)
        assertEquals(sent.signature, received.signature)
        assertEquals("Shop", sent.counterpartyName)
        assertEquals("Ada", received.counterpartyName)
    }

    @Test
    fun aDeclineEndsTheReceiverInFailed() {
        val (payer, receiver) = phones()
        receiver.startReceiving(100_000_000L, null)
        payer.startPaying()
        waitFor { payer.phase is AppStore.Phase.Confirm }

        payer.cancelTap()
        waitFor { receiver.phase is AppStore.Phase.Failed }
        assertEquals(AppStore.Phase.Failed("Ada cancelled the payment."), receiver.phase)
        assertEquals(0L, server.balance(receiver.wallet.address))
    }

    @Test
    fun aZeroChargeLetsThePayerEnterTheAmount() {
        val (payer, receiver) = phones()
        receiver.startReceiving(0L, "Tip")
        payer.startPaying()
        waitFor { payer.phase is AppStore.Phase.AmountEntry }

        payer.pay(30_000_000L, null)
        waitFor { receiver.phase is AppStore.Phase.Success }
        assertEquals(30_000_000L, server.balance(receiver.wallet.address))
    }

    @Test
    fun theReceiverCountsOnlyWhatANewTransactionPaidIt() {
        val (payer, receiver) = phones()
        receiver.startReceiving(250_000_000L, null)
        payer.startPaying()
        waitFor { payer.phase is AppStore.Phase.Confirm }
        val rpc = SolanaRpc(override = server.url)
        fun transfer(lamports: Long) = runBlocking {
            rpc.send(SolanaTransaction.signedTransfer(payer.wallet, receiver.wallet.address, lamports, rpc.latestBlockhash()))
        }

        val genuine = transfer(1_000L)
        payer.session.send(TapPacket.paid(genuine, 1_000L))
        waitFor { receiver.phase is AppStore.Phase.Success }
        payer.session.send(TapPacket.paid(genuine, 1_000L)) // the same payment again
        payer.session.send(TapPacket.paid(transfer(2_000L), 250_000_000L)) // more than it moved
        waitFor { receiver.activity.size == 3 && receiver.activity.none { it.status == Activity.Status.PENDING } }

        val failed = Activity.Status.FAILED
        assertEquals(listOf(failed, failed, Activity.Status.CONFIRMED), receiver.activity.map { it.status })
        assertEquals(1_000L, receiver.totalReceived)
        assertEquals(AppStore.Phase.Failed("That payment didn't reach this wallet."), receiver.phase)
    }
}
