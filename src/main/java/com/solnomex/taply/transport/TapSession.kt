package com.solnomex.taply.transport

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.solnomex.taply.model.PeerProfile
import com.solnomex.taply.model.TapPacket
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Peer-to-peer transport over Google Nearby Connections.
 *
 * Roles:
 *  - [Role.RECEIVER] advertises and waits;
 *  - [Role.PAYER] discovers and invites the first peer it finds.
 */
@SuppressLint("MissingPermission")
class TapSession(context: Context) {

    enum class Role { PAYER, RECEIVER }

    data class NearbyPeer(val endpointId: String, val name: String, val lamports: Long?)

    /** Where the radio link is, as far as the UI cares. */
    sealed interface Link {
        data object Off : Link
        data object Searching : Link
        data class Connecting(val name: String) : Link
        data class Linked(val peer: PeerProfile) : Link
    }

    private val client = Nearby.getConnectionsClient(context.applicationContext)

    private val _link = MutableStateFlow<Link>(Link.Off)
    val link: StateFlow<Link> = _link.asStateFlow()

    /** Every phone currently visible on the radio. Several can be around at once. */
    private val _nearby = MutableStateFlow<List<NearbyPeer>>(emptyList())
    val nearby: StateFlow<List<NearbyPeer>> = _nearby.asStateFlow()

    /** Packets other than the HELLO handshake. */
    var onPacket: ((TapPacket) -> Unit)? = null
    var onLinked: ((PeerProfile) -> Unit)? = null
    var onDisconnected: (() -> Unit)? = null

    /**
     * Transport failed *before* a link formed — radio off, a permission refused, Bluetooth missing.
     */
    var onTransportError: ((String) -> Unit)? = null

    var profile: PeerProfile = PeerProfile("Taply", "")
    var role: Role? = null
        private set
    private var displayName: String = "Android"

    /**
     * Lamports and memo the receiver asks for. A positive amount is advertised so the payer can see
     * it before dialing, and the charge is sent once the link forms. Null when nothing is asked.
     */
    var pendingCharge: Pair<Long, String?>? = null

    private val requested = mutableSetOf<String>()      // endpoints we've dialed
    private val connected = mutableSetOf<String>()      // live channels
    private var didSendHello = false

    /**
     * Start listening (receiver) or searching (payer). Calls [stop] first, so restarting is safe.
     */
    fun start(role: Role, displayName: String) {
        stop()
        this.role = role
        this.displayName = displayName.ifEmpty { "Android" }.take(40)
        _link.value = Link.Searching
        when (role) {
            Role.RECEIVER -> advertise()
            Role.PAYER -> discover()
        }
    }

    private fun advertise() {
        // Pack name + address so the payer's radar can show who this is before dialing.
        val info = JSONObject().put("n", displayName.take(24)).put("a", profile.address)
        // Include the requested amount, when there is one.
        pendingCharge?.takeIf { it.first > 0 }?.let { info.put("l", it.first) }
        val name = info.toString().toByteArray(Charsets.UTF_8)
        client.startAdvertising(name, SERVICE_ID, connectionCallback,
            AdvertisingOptions.Builder().setStrategy(STRATEGY).build()
        ).addOnFailureListener { e ->
            Log.w("TapSession", "startAdvertising failed", e)
            onTransportError?.invoke(describe(e))
        }
    }

    private fun discover() {
        client.startDiscovery(SERVICE_ID, discoveryCallback,
            DiscoveryOptions.Builder().setStrategy(STRATEGY).build()
        ).addOnFailureListener { e ->
            Log.w("TapSession", "startDiscovery failed", e)
            onTransportError?.invoke(describe(e))
        }
    }

    fun stop() {
        client.stopAdvertising()
        client.stopDiscovery()
        client.stopAllEndpoints()
        _nearby.value = emptyList()
        requested.clear(); connected.clear(); didSendHello = false
        role = null
        _link.value = Link.Off
    }

    /** Ask to link with one of the phones on the radar (payer side). */
    fun invite(peer: NearbyPeer) {
        if (!requested.add(peer.endpointId)) return
        _link.value = Link.Connecting(peer.name)
        client.requestConnection(displayName, peer.endpointId, connectionCallback)
            .addOnFailureListener { e ->
                Log.w("TapSession", "requestConnection failed", e)
                requested.remove(peer.endpointId)
                // Don't strand the surface on "Connecting…" with one target gone and the rest still
                // on the radar — fall back to searching so the remaining phones show up.
                if (_link.value is Link.Connecting) _link.value = Link.Searching
            }
    }

    /** Send a packet to the counterparty, if linked. */
    fun send(packet: TapPacket) {
        if (connected.isEmpty()) return
        // sendPayload takes a List, so the live endpoints are copied into one.
        client.sendPayload(connected.toList(), Payload.fromBytes(packet.encode()))
    }

    fun isLinked(): Boolean = _link.value is Link.Linked
    fun getLinkedProfile(): PeerProfile? =
        (_link.value as? Link.Linked)?.peer

    // ── Nearby callbacks ────────────────────────────────────────────────────

    private val discoveryCallback = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            // The advertised blob carries the phone's name; fall back to the endpoint name.
            val blob = runCatching { JSONObject(String(info.endpointInfo, Charsets.UTF_8)) }.getOrNull()
            val name = blob?.optString("n")?.takeIf { it.isNotEmpty() } ?: info.endpointName
            // The bill, when there is one — shown against the name so the payer knows what it's for.
            val lamports = blob?.optLong("l", -1)?.takeIf { it >= 0 }
            if (_nearby.value.any { it.endpointId == endpointId }) return
            _nearby.value = _nearby.value + NearbyPeer(endpointId, name, lamports)
            // Only the first phone on the radar is dialed automatically; later ones wait for a pick.
            if (_nearby.value.size == 1 && !isLinked()) invite(_nearby.value[0])
        }
        override fun onEndpointLost(endpointId: String) {
            _nearby.value = _nearby.value.filterNot { it.endpointId == endpointId }
        }
    }

    private val connectionCallback = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            // Taply pairs exactly two phones. If a channel already exists, refuse a third.
            if (connected.isNotEmpty()) { client.rejectConnection(endpointId); return }
            _link.value = Link.Connecting(info.endpointName)
            client.acceptConnection(endpointId, payloadCallback)
        }

        override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {
            if (resolution.status.statusCode == ConnectionsStatusCodes.STATUS_OK) {
                connected += endpointId
                // A channel exists — stop the radios so no other phone joins.
                client.stopDiscovery()
                client.stopAdvertising()
                handleConnected()
            } else {
                requested.remove(endpointId)
                // Don't leave the surface stranded on "Connecting…" when a dial is refused:
                // drop back to searching so the radar reflects reality.
                if (role != null && !isLinked()) _link.value = Link.Searching
            }
        }

        override fun onDisconnected(endpointId: String) {
            connected -= endpointId
            // Tell the caller the live counterparty dropped.
            if (isLinked()) onDisconnected?.invoke()
            didSendHello = false
            requested.remove(endpointId)
            // While a role is active, a drop puts us back to searching/listening. The radio was
            // stopped when the link formed, so it starts again; discovery reports afresh.
            if (role != null) _link.value = Link.Searching
            when (role) {
                Role.RECEIVER -> advertise()
                Role.PAYER -> { _nearby.value = emptyList(); discover() }
                null -> {}
            }
        }
    }

    private val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            val bytes = payload.asBytes() ?: return
            TapPacket.decode(bytes)?.let { receive(it) }
        }
        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
    }

    // ── Handshake ────────────────────────────────────────────────────────────

    private fun handleConnected() {
        // Each side introduces itself once. The other side's HELLO promotes us to Linked.
        if (didSendHello) return
        didSendHello = true
        send(TapPacket.hello(profile))
    }

    private fun receive(packet: TapPacket) {
        // A HELLO carrying a profile completes the link; everything else goes to onPacket.
        val hello = packet.profile
        if (packet.kind == TapPacket.Kind.HELLO && hello != null) {
            _link.value = Link.Linked(hello)
            onLinked?.invoke(hello)
            // Receiver side of the payment: send the pending charge as soon as the payer is linked.
            if (role == Role.RECEIVER) pendingCharge?.let { (lamports, memo) -> send(TapPacket.charge(lamports, memo)) }
            return
        }
        onPacket?.invoke(packet)
    }

    /**
     * Turns a start failure into a message for the user: missing permissions when the error says
     * so, otherwise the radio being off.
     */
    private fun describe(e: Exception): String {
        val text = e.message.orEmpty()
        return if (text.contains("MISSING_PERMISSION", ignoreCase = true))
            "Taply needs the nearby-devices permissions to find the other phone."
        else
            "Couldn't start the short-range radio. Check Bluetooth is on."
    }

    companion object {
        /**
         * Namespaces the endpoint so Taply phones only ever see each other and never other apps.
         */
        const val SERVICE_ID = "com.example.taply.taply-pay"
        private val STRATEGY = Strategy.P2P_POINT_TO_POINT
    }
}
