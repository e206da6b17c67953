// Stand-in for Google Nearby Connections, written for the Taply project: an in-process radio so
// TapSession can run under Robolectric tests. This is not Google's code.
package com.google.android.gms.nearby.connection

/** Topology of the links. The in-process radio records it but does not enforce it. */
class Strategy private constructor(private val label: String) {
    override fun toString(): String = label

    companion object {
        @JvmField
        val P2P_POINT_TO_POINT = Strategy("P2P_POINT_TO_POINT")
    }
}

class AdvertisingOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_POINT_TO_POINT
        fun setStrategy(strategy: Strategy): Builder = apply { this.strategy = strategy }
        fun build(): AdvertisingOptions = AdvertisingOptions(strategy)
    }
}

class DiscoveryOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_POINT_TO_POINT
        fun setStrategy(strategy: Strategy): Builder = apply { this.strategy = strategy }
        fun build(): DiscoveryOptions = DiscoveryOptions(strategy)
    }
}
