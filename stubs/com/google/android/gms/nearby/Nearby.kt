// Stand-in for Google Nearby Connections, written for the Taply project: an in-process radio so
// TapSession can run under Robolectric tests. This is not Google's code.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.Radio

object Nearby {
    /** Each call returns a new client: one more phone on the in-process radio. */
    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient = Radio.newClient(context)
}
