/*
 * Holds one slide's text and an icon that may be null.
 */
package com.solnomex.taply.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Slide(val icon: ImageVector?, val title: String, val body: String)
