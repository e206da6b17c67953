/*
 * Fixed colour and spacing constants: ARGB colours and dp sizes, all read straight from the Theme
 * object.
 */
package com.solnomex.taply.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Brand colour and spacing tokens. */
object Theme {
    val brand = Color(0xFF0A5CFF)
    val brandDeep = Color(0xFF0B3FBF)
    val brandSoft = Color(0xFFE8EFFF)
    val brandLight = Color(0xFF5C93FF)

    val ink = Color(0xFF0E1016)
    val inkSecondary = Color(0xFF7C8191)
    val inkTertiary = Color(0xFFA9AEBE)
    val danger = Color(0xFFD92D20)

    /**
     * Derived from ink, so it stays ink at 8% alpha if ink changes.
     */
    val hairline = ink.copy(alpha = 0.08f)
    val surface = Color.White

    val gutter = 22.dp
    val controlHeight = 58.dp
}
