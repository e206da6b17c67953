package com.solnomex.taply.transport

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solnomex.taply.model.PeerProfile
import com.solnomex.taply.model.TapPacket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class TapSessionTest {
    private fun phone(name: String) = TapSession(ApplicationProvider.getApplicationContext()).apply {
        profile = PeerProfile(name, "$name-address")
    }

    @Test
    fun twoPhonesLinkAndTheChargeReachesThePayer() {
        val receiver = phone("Shop").apply { pendingCharge = 5_000L to null }
        val payer = phone("Ada")
        val packets = mutableListOf<TapPacket>()
        payer.onPacket = { packets += it }

        receiver.start(TapSession.Role.RECEIVER, "Shop")
        payer.start(TapSession.Role.PAYER, "Ada")
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(TapSession.Link.Linked(PeerProfile("Shop", "Shop-address")), payer.link.value)
        assertEquals(TapSession.Link.Linked(PeerProfile("Ada", "Ada-address")), receiver.link.value)
        assertEquals(listOf(TapPacket.charge(5_000L, null)), packets)
        assertEquals(5_000L, payer.nearby.value.single().lamports) // the amount rides in the advertisement
    }

    @Test
    fun withSeveralPhonesOnTheRadarOnlyTheFirstIsDialled() {
        val first = phone("First").apply { start(TapSession.Role.RECEIVER, "First") }
        val second = phone("Second").apply { start(TapSession.Role.RECEIVER, "Second") }
        val payer = phone("Ada")
        payer.start(TapSession.Role.PAYER, "Ada")
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("First", "Second"), payer.nearby.value.map { it.name })
        assertEquals(TapSession.Link.Linked(PeerProfile("First", "First-address")), payer.link.value)
        assertEquals(TapSession.Link.Searching, second.link.value)

        // Leaving ends the link on both sides: the receiver goes back to listening.
        payer.stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TapSession.Link.Searching, first.link.value)

        // Both radios start again after a drop: the receiver is found by the next payer...
        second.stop()
        val next = phone("Bo").apply { start(TapSession.Role.PAYER, "Bo") }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TapSession.Link.Linked(PeerProfile("Bo", "Bo-address")), first.link.value)
        // ...and the payer, left by the receiver, links with the next phone on the radar.
        phone("Cy").start(TapSession.Role.RECEIVER, "Cy")
        first.stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TapSession.Link.Linked(PeerProfile("Cy", "Cy-address")), next.link.value)
    }
}
