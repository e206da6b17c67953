// Stand-in for Google Nearby Connections, written for the Taply project: an in-process radio so
// TapSession can run under Robolectric tests. This is not Google's code.
package com.google.android.gms.nearby.connection

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes as Codes
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * The process-wide radio: who is advertising and who is discovering. Use it from the main thread.
 *
 * A new application instance (a new Robolectric test) starts an empty radio, so phones left
 * advertising by an earlier test are not seen.
 */
internal object Radio {
    val advertisers = LinkedHashSet<ConnectionsClient>()
    val discoverers = LinkedHashSet<ConnectionsClient>()
    private var app: Context? = null
    private var lastId = 0

    fun newClient(context: Context): ConnectionsClient {
        val app = context.applicationContext ?: context
        if (app !== this.app) {
            this.app = app
            advertisers.clear()
            discoverers.clear()
        }
        return ConnectionsClient("EP${++lastId}")
    }

    fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}

/**
 * One phone on the in-process radio. Every callback is posted to the main looper in the order
 * the events happened. Events still queued when this phone stops discovering (discovery events)
 * or calls [stopAllEndpoints] (connection and payload events) are dropped.
 */
class ConnectionsClient internal constructor(internal val endpointId: String) {

    private class Advert(val serviceId: String, val info: ByteArray, val callback: ConnectionLifecycleCallback)
    private class Search(val serviceId: String, val callback: EndpointDiscoveryCallback)

    /** This side of a requested or open connection to [peer]. */
    private class Channel(val peer: ConnectionsClient, val callback: ConnectionLifecycleCallback) {
        var payloads: PayloadCallback? = null   // set once this side accepts
        var open = false
    }

    private var advert: Advert? = null
    private var search: Search? = null
    private val channels = LinkedHashMap<String, Channel>()
    private var epoch = 0   // bumped by stopAllEndpoints to drop queued connection events

    fun startAdvertising(
        endpointInfo: ByteArray, serviceId: String,
        callback: ConnectionLifecycleCallback, options: AdvertisingOptions,
    ): Task<Void> {
        if (advert != null) return failed(Codes.STATUS_ALREADY_ADVERTISING)
        advert = Advert(serviceId, endpointInfo.copyOf(), callback)
        Radio.advertisers += this
        Radio.discoverers.filter { it !== this && it.search?.serviceId == serviceId }
            .forEach { it.reportFound(this) }
        return done()
    }

    fun stopAdvertising() {
        val ad = advert ?: return
        advert = null
        if (!Radio.advertisers.remove(this)) return
        for (d in Radio.discoverers) {
            val s = d.search ?: continue
            if (d !== this && s.serviceId == ad.serviceId) {
                Radio.post { if (d.search === s) s.callback.onEndpointLost(endpointId) }
            }
        }
    }

    fun startDiscovery(
        serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions,
    ): Task<Void> {
        if (search != null) return failed(Codes.STATUS_ALREADY_DISCOVERING)
        search = Search(serviceId, callback)
        Radio.discoverers += this
        Radio.advertisers.filter { it !== this && it.advert?.serviceId == serviceId }
            .forEach { reportFound(it) }
        return done()
    }

    fun stopDiscovery() {
        search = null
        Radio.discoverers -= this
    }

    /** Asks the advertiser [endpointId] for a link; both sides then get onConnectionInitiated. */
    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> {
        val peer = Radio.advertisers.find { it.endpointId == endpointId && it !== this }
        val ad = peer?.advert ?: return failed(Codes.STATUS_ENDPOINT_UNKNOWN)
        if (endpointId in channels) return failed(Codes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT)
        channels[endpointId] = Channel(peer, callback)
        peer.channels[this.endpointId] = Channel(this, ad.callback)
        val peerName = String(ad.info, Charsets.UTF_8)
        deliver { callback.onConnectionInitiated(endpointId, ConnectionInfo(peerName)) }
        peer.deliver { ad.callback.onConnectionInitiated(this.endpointId, ConnectionInfo(name)) }
        return done()
    }

    /** Accepts a pending connection; once both sides accept, both get STATUS_OK. */
    fun acceptConnection(endpointId: String, payloadCallback: PayloadCallback): Task<Void> {
        val mine = channels[endpointId] ?: return failed(Codes.STATUS_ENDPOINT_UNKNOWN)
        if (mine.payloads != null) return failed(Codes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT)
        mine.payloads = payloadCallback
        val theirs = mine.peer.channels.getValue(this.endpointId)
        if (theirs.payloads != null) {
            mine.open = true
            theirs.open = true
            val ok = ConnectionResolution(Status(Codes.STATUS_OK))
            deliver { mine.callback.onConnectionResult(endpointId, ok) }
            mine.peer.deliver { theirs.callback.onConnectionResult(this.endpointId, ok) }
        }
        return done()
    }

    /** Refuses a pending connection; both sides get STATUS_CONNECTION_REJECTED. */
    fun rejectConnection(endpointId: String): Task<Void> {
        val mine = channels[endpointId]
        if (mine == null || mine.open) return failed(Codes.STATUS_ENDPOINT_UNKNOWN)
        channels.remove(endpointId)
        val theirs = mine.peer.channels.remove(this.endpointId)!!
        val rejected = ConnectionResolution(Status(Codes.STATUS_CONNECTION_REJECTED))
        deliver { mine.callback.onConnectionResult(endpointId, rejected) }
        mine.peer.deliver { theirs.callback.onConnectionResult(this.endpointId, rejected) }
        return done()
    }

    /** Sends [payload] to every open link in [endpointIds]; fails if any of them is not open. */
    fun sendPayload(endpointIds: List<String>, payload: Payload): Task<Void> {
        var missed = false
        for (id in endpointIds) {
            val mine = channels[id]
            val receiver = mine?.peer?.channels?.get(this.endpointId)?.payloads
            if (mine?.open != true || receiver == null) {
                missed = true
                continue
            }
            mine.peer.deliver { receiver.onPayloadReceived(this.endpointId, payload) }
        }
        return if (missed) failed(Codes.STATUS_ENDPOINT_UNKNOWN) else done()
    }

    /**
     * Ends every link and pending request of this phone. Peers on an open link get onDisconnected;
     * peers with a pending request get onConnectionResult with STATUS_ERROR. This side hears nothing.
     */
    fun stopAllEndpoints() {
        epoch++
        for (mine in channels.values) {
            val theirs = mine.peer.channels.remove(endpointId) ?: continue
            if (mine.open) {
                mine.peer.deliver { theirs.callback.onDisconnected(endpointId) }
            } else {
                val error = ConnectionResolution(Status(Codes.STATUS_ERROR))
                mine.peer.deliver { theirs.callback.onConnectionResult(endpointId, error) }
            }
        }
        channels.clear()
    }

    /** Posts onEndpointFound for [advertiser] to this phone's discovery. */
    private fun reportFound(advertiser: ConnectionsClient) {
        val s = search ?: return
        val info = advertiser.advert?.info ?: return
        val found = DiscoveredEndpointInfo(String(info, Charsets.UTF_8), info)
        Radio.post { if (search === s) s.callback.onEndpointFound(advertiser.endpointId, found) }
    }

    /** Posts a connection event to this phone, unless it calls stopAllEndpoints before it runs. */
    private fun deliver(event: () -> Unit) {
        val at = epoch
        Radio.post { if (epoch == at) event() }
    }

    private fun done(): Task<Void> = Tasks.forResult(null)

    private fun failed(code: Int): Task<Void> = Tasks.forException(ApiException(Status(code)))
}
