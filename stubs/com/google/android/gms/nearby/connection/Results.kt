// Stand-in for Google Nearby Connections, written for the Taply project: an in-process radio so
// TapSession can run under Robolectric tests. This is not Google's code.
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

/** Status codes used by the in-process radio. Only 0 (OK) and 8004 (rejected) are relied on. */
object ConnectionsStatusCodes {
    const val STATUS_OK = 0
    const val STATUS_ERROR = 13
    const val STATUS_ALREADY_ADVERTISING = 8001
    const val STATUS_ALREADY_DISCOVERING = 8002
    const val STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003
    const val STATUS_CONNECTION_REJECTED = 8004
    const val STATUS_ENDPOINT_UNKNOWN = 8011
}

/** An advertiser seen by a discoverer: its advertised bytes, and those bytes read as UTF-8. */
class DiscoveredEndpointInfo(val endpointName: String, val endpointInfo: ByteArray)

/** A connection being set up; [endpointName] names the other side. */
class ConnectionInfo(val endpointName: String)

class ConnectionResolution(val status: Status)

/** A block of bytes sent over a link. */
class Payload private constructor(private val bytes: ByteArray) {
    fun asBytes(): ByteArray? = bytes

    companion object {
        /** Copies [bytes], so later changes to the array do not reach the receiver. */
        @JvmStatic
        fun fromBytes(bytes: ByteArray): Payload = Payload(bytes.copyOf())
    }
}

/** Progress of a transfer. The in-process radio delivers payloads whole and never sends one. */
class PayloadTransferUpdate
