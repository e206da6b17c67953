package com.solnomex.taply.store

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import com.solnomex.taply.core.LAMPORTS_PER_SOL
import com.solnomex.taply.core.SolanaCluster
import com.solnomex.taply.core.SolanaRpc
import com.solnomex.taply.core.SolanaTransaction
import com.solnomex.taply.core.Wallet
import com.solnomex.taply.core.json
import com.solnomex.taply.model.Activity
import com.solnomex.taply.model.PeerProfile
import com.solnomex.taply.model.TapPacket
import com.solnomex.taply.transport.TapSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

/**
 * Single source of truth for the whole app.
 *
 * Holds the wallet, the balance, the activity log, the profile and settings,
 * and the state of whatever tap is happening right now ([phase]). Screens
 * observe this object and call its functions.
 */
class AppStore(context: Context, private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)) {

    private val prefs = context.getSharedPreferences("taply", Context.MODE_PRIVATE)
    private val appContext = context

    // ---- wallet ----

    var wallet by mutableStateOf(Wallet.loadOrCreate()); private set
    var lamports by mutableStateOf(0L); private set
    var isRefreshing by mutableStateOf(false); private set
    var balanceError by mutableStateOf<String?>(null); private set

    // ---- profile + settings (held in Compose state so changes re-render the
    //      screens that read them, not just persist) ----

    private val displayNameState = mutableStateOf(prefs.getString("displayName", null) ?: deviceName(context))
    private val clusterState = mutableStateOf(SolanaCluster.from(prefs.getString("cluster", null)) ?: SolanaCluster.MAINNET)
    private val rpcOverrideState = mutableStateOf(prefs.getString("rpcOverride", "") ?: "")

    var displayName: String
        get() = displayNameState.value
        set(value) { displayNameState.value = value; prefs.edit().putString("displayName", value).apply() }

    var cluster: SolanaCluster
        get() = clusterState.value
        set(value) {
            clusterState.value = value
            prefs.edit().putString("cluster", value.id).apply()
            rpc.cluster = value
            scope.launch { refreshBalance() }
        }

    var rpcOverride: String
        get() = rpcOverrideState.value
        set(value) {
            rpcOverrideState.value = value
            prefs.edit().putString("rpcOverride", value).apply()
            rpc.override = value.trim().ifEmpty { null }
            scope.launch { refreshBalance() }
        }

    // ---- the live tap ----

    /** Where the current tap is. */
    sealed interface Phase {
        data object Idle : Phase
        data object Searching : Phase
        data object Linked : Phase              // tapped; waiting on the other side
        data object AmountEntry : Phase         // payer enters the amount
        data class Confirm(val lamports: Long, val note: String?) : Phase
        data object Signing : Phase
        data object Settling : Phase
        data class Success(val entry: Activity) : Phase
        data class Failed(val message: String) : Phase
    }

    var phase by mutableStateOf<Phase>(Phase.Idle); private set
    var counterparty by mutableStateOf<PeerProfile?>(null); private set

    /** Every settled or in-flight movement, newest first. */
    val activity = mutableStateListOf<Activity>()

    /** Short message for the screens to show; they clear it once shown. */
    var toast by mutableStateOf<String?>(null)

    // ---- derived totals ----

    val solBalance: Double get() = lamports / LAMPORTS_PER_SOL.toDouble()

    val totalSent: Long
        get() = activity.filter { it.direction == Activity.Direction.SENT && it.status != Activity.Status.FAILED }.sumOf { it.lamports }

    val totalReceived: Long
        get() = activity.filter { it.direction != Activity.Direction.SENT && it.status != Activity.Status.FAILED }.sumOf { it.lamports }

    val profile: PeerProfile get() = PeerProfile(displayName, wallet.address)

    // ---- transport ----

    val session = TapSession(context)
    private val rpc = SolanaRpc(cluster, rpcOverride.ifEmpty { null })
    private var chargeTimeout: Job? = null

    init {
        activity.addAll(loadActivity())
        session.onPacket = ::handle
        session.onLinked = ::linked
        session.onDisconnected = ::peerLeft
        session.onTransportError = { phase = Phase.Failed(it) }
    }

    // ---- balance + faucet ----

    suspend fun refreshBalance() {
        if (wallet.address.isEmpty()) return
        isRefreshing = true
        try {
            lamports = rpc.balance(wallet.address)
            balanceError = null
        } catch (e: Exception) {
            balanceError = e.message
        } finally {
            isRefreshing = false
        }
    }

    /** Requests 1 SOL from the current cluster's faucet. */
    suspend fun requestAirdrop() {
        try {
            val sig = rpc.airdrop(wallet.address, LAMPORTS_PER_SOL)
            record(
                Activity(
                    direction = Activity.Direction.AIRDROP,
                    lamports = LAMPORTS_PER_SOL,
                    counterpartyName = "${cluster.label} faucet",
                    counterpartyAddress = "faucet",
                    signature = sig,
                    date = System.currentTimeMillis(),
                    status = Activity.Status.PENDING,
                )
            )
            toast = "Faucet request sent"
            rpc.waitForConfirmation(sig)
            settle(sig, Activity.Status.CONFIRMED)
            refreshBalance()
        } catch (e: Exception) {
            toast = e.message
        }
    }

    // ---- starting a tap ----

    fun startPaying() {
        resetFlow()
        // Clear any charge left over from an abandoned receive.
        session.pendingCharge = null
        session.profile = profile
        session.start(TapSession.Role.PAYER, displayName)
        phase = Phase.Searching
    }

    fun startReceiving(lamports: Long, note: String?) {
        resetFlow()
        session.pendingCharge = lamports to note
        session.profile = profile
        session.start(TapSession.Role.RECEIVER, displayName)
        phase = Phase.Searching
    }

    /** Payer's safety valve: back out at any point before funds actually move. */
    fun cancelTap() {
        chargeTimeout?.cancel()
        // If the receiver is waiting on an accept/decline, reject so they don't hang.
        if (phase is Phase.Confirm) session.send(TapPacket.declined())
        session.stop()
        counterparty = null
        phase = Phase.Idle
    }

    /** Abort the tap with a reason. */
    fun failTap(message: String) {
        chargeTimeout?.cancel()
        session.stop()
        phase = Phase.Failed(message)
    }

    fun resetFlow() {
        chargeTimeout?.cancel()
        counterparty = null
        phase = Phase.Idle
    }

    // ---- transport events ----

    private fun linked(peer: PeerProfile) {
        counterparty = peer
        when (session.role) {
            // Payer shows Linked for 1.5s; if no charge has arrived by then,
            // fall back to manual amount entry so the payer isn't stranded.
            TapSession.Role.PAYER -> {
                phase = Phase.Linked
                chargeTimeout?.cancel()
                chargeTimeout = scope.launch {
                    delay(1500)
                    if (phase is Phase.Linked) {
                        phase = Phase.AmountEntry
                    }
                }
            }
            // Receiver stays on Linked until the payer answers.
            else -> phase = Phase.Linked
        }
    }

    private fun peerLeft() {
        // Losing connection mid-tap is a failure unless we'd already finished.
        if (phase !is Phase.Success && phase !is Phase.Failed && phase !is Phase.Idle) {
            phase = Phase.Failed("The other phone moved out of range.")
        }
    }

    private fun handle(packet: TapPacket) {
        when (packet.kind) {
            TapPacket.Kind.CHARGE -> {
                chargeTimeout?.cancel()
                val lam = packet.lamports ?: 0L
                // A charge without a positive amount lets the payer enter it.
                phase = if (lam > 0) Phase.Confirm(lam, packet.note) else Phase.AmountEntry
            }
            TapPacket.Kind.DECLINED -> {
                val name = counterparty?.name ?: "They"
                phase = Phase.Failed("$name cancelled the payment.")
            }
            TapPacket.Kind.PAID -> receivePayment(packet.signature ?: return, packet.lamports ?: return)
            TapPacket.Kind.FAILED -> phase = Phase.Failed(packet.message ?: "The payment didn't go through.")
            TapPacket.Kind.HELLO -> { /* nothing to do */ }
            TapPacket.Kind.ACCEPTED -> phase = Phase.Signing
        }
    }

    /** Payer signs and sends [amount] to the linked peer. */
    fun pay(amount: Long, note: String?) {
        val shop = counterparty ?: return
        if (amount <= 0) return
        session.send(TapPacket.accepted())
        phase = Phase.Signing

        scope.launch {
            try {
                val blockhash = rpc.latestBlockhash()
                val tx = SolanaTransaction.signedTransfer(
                    payer = wallet,
                    recipient = shop.address,
                    lamports = amount,
                    recentBlockhash = blockhash,
                )
                val sig = rpc.send(tx)

                session.send(TapPacket.paid(sig, amount))

                val entry = Activity(
                    direction = Activity.Direction.SENT,
                    lamports = amount,
                    counterpartyName = shop.name,
                    counterpartyAddress = shop.address,
                    signature = sig,
                    note = note,
                    date = System.currentTimeMillis(),
                    status = Activity.Status.PENDING,
                )
                record(entry)
                phase = Phase.Settling

                var failure: String? = null
                val settled = try {
                    rpc.waitForConfirmation(sig)
                    entry.copy(status = Activity.Status.CONFIRMED)
                } catch (e: Exception) {
                    // A transaction that landed and failed is a failed payment; a slow or
                    // unreachable cluster leaves it pending.
                    if ((e as? SolanaRpc.RpcException)?.failedOnChain == true) failure = e.message
                    entry.copy(status = if (failure != null) Activity.Status.FAILED else Activity.Status.PENDING)
                }
                settle(sig, settled.status)
                phase = failure?.let { Phase.Failed(it) } ?: Phase.Success(settled)
                refreshBalance()
            } catch (e: Exception) {
                session.send(TapPacket.failed(e.message ?: "The payment didn't go through."))
                phase = Phase.Failed(e.message ?: "The payment didn't go through.")
            }
        }
    }

    /** Receiver side of a successful [pay]. */
    private fun receivePayment(signature: String, lamports: Long) {
        val payer = counterparty ?: return
        val entry = Activity(
            direction = Activity.Direction.RECEIVED,
            lamports = lamports,
            counterpartyName = payer.name,
            counterpartyAddress = payer.address,
            signature = signature,
            date = System.currentTimeMillis(),
            status = Activity.Status.PENDING,
        )
        record(entry)
        phase = Phase.Settling

        scope.launch {
            var failure: String? = null
            val settled = try {
                rpc.waitForConfirmation(signature)
                // Only a new signature whose transaction moved the claimed lamports into this
                // wallet counts as received.
                if (activity.count { it.signature == signature } > 1 || rpc.received(signature, wallet.address) < lamports) {
                    throw SolanaRpc.RpcException("That payment didn't reach this wallet.")
                }
                entry.copy(status = Activity.Status.CONFIRMED)
            } catch (e: Exception) {
                failure = e.message ?: "The payment didn't go through."
                entry.copy(status = Activity.Status.FAILED)
            }
            settle(signature, settled.status)
            phase = failure?.let { Phase.Failed(it) } ?: Phase.Success(settled)
            refreshBalance()
        }
    }

    // ---- activity log ----

    private fun record(entry: Activity) {
        activity.add(0, entry)
        persistActivity()
    }

    private fun settle(signature: String, status: Activity.Status) {
        val i = activity.indexOfFirst { it.signature == signature }
        if (i >= 0) {
            activity[i] = activity[i].copy(status = status)
            persistActivity()
        }
    }

    fun clearActivity() {
        activity.clear()
        persistActivity()
    }

    private fun persistActivity() {
        val encoded = json.encodeToString(ListSerializer(Activity.serializer()), activity.toList())
        prefs.edit().putString("activity", encoded).apply()
    }

    private fun loadActivity(): List<Activity> {
        val raw = prefs.getString("activity", null) ?: return emptyList()
        return try {
            json.decodeFromString(ListSerializer(Activity.serializer()), raw)
        } catch (e: Exception) {
            emptyList()
        }
    }

    // ---- wallet import / reset ----

    /**
     * Swap to a wallet imported from a user-supplied secret. Returns false if
     * the secret couldn't be turned into a wallet.
     */
    fun importWallet(secret: String): Boolean {
        val imported = Wallet.imported(secret) ?: return false
        wallet = imported
        lamports = 0
        scope.launch { refreshBalance() }
        return true
    }

    /** Generate a brand-new wallet, replacing the old one. */
    fun newWallet() {
        wallet = Wallet.regenerate()
        lamports = 0
        clearActivity()
        scope.launch { refreshBalance() }
    }

    // ---- misc ----

    private fun deviceName(context: Context): String {
        val named = runCatching { Settings.Global.getString(context.contentResolver, "device_name") }.getOrNull()
        if (!named.isNullOrBlank()) return named
        return Build.MODEL
    }

    fun copyAddress() {
        val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Solana address", wallet.address))
        toast = "Address copied"
    }
}
