package com.solnomex.taply.core

/** The Solana clusters Taply can pay on. [id] is what prefs keep; [label] is what the screens show. */
enum class SolanaCluster(
    val id: String,
    val label: String,
    val endpoint: String,
    val supportsAirdrop: Boolean,
) {
    MAINNET("mainnet-beta", "Mainnet", "https://api.mainnet-beta.solana.com", false),
    DEVNET("devnet", "Devnet", "https://api.devnet.solana.com", true);

    fun explorerUrl(signature: String): String =
        "https://explorer.solana.com/tx/$signature" + if (this == MAINNET) "" else "?cluster=$id"

    companion object {
        /** The cluster kept under [id], or null for an unknown one. */
        fun from(id: String?): SolanaCluster? = entries.firstOrNull { it.id == id }

        /** The clusters Profile's chips offer. */
        val selectable: List<SolanaCluster> = entries
    }
}
