package com.solnomex.taply.core

import kotlinx.serialization.json.Json

/**
 * The JSON used on the wire (TapPacket) and for the stored activity log. Defaults are encoded so a
 * stored row keeps its id; unknown keys from a newer peer are skipped.
 */
val json = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
}
