package com.solnomex.taply.core

import java.math.BigDecimal
import kotlin.math.roundToLong

/** 1 SOL = 1,000,000,000 lamports. */
const val LAMPORTS_PER_SOL = 1_000_000_000L

/** Exact SOL text for a lamport amount, without trailing zeros: 1_500_000_000 -> "1.5". */
fun lamportsToSolString(lamports: Long): String =
    BigDecimal.valueOf(lamports, 9).stripTrailingZeros().toPlainString()

/** SOL text for a SOL amount, to the lamport. */
fun solString(sol: Double): String = lamportsToSolString(sol.toLamports())

/** A typed SOL amount in lamports, rounded to the nearest lamport ("0.29" is 290,000,000). */
fun Double.toLamports(): Long = (this * LAMPORTS_PER_SOL).roundToLong()
