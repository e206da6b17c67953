/*
 * Talks to a Solana JSON-RPC endpoint over HTTP POST. Each public method builds a params array and
 * passes it to call, which sends one request, turns transport, HTTP-status, parse and JSON-RPC
 * errors into RpcException, and returns the raw result for the caller to unpack. The endpoint is
 * read again on every call from the volatile cluster and override fields, so changing either one
 * affects the next request. waitForConfirmation polls status until the signature is confirmed or
 * finalized, and received reads the balance change at one address.
 */
package com.solnomex.taply.core

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SolanaRpc(
    @Volatile var cluster: SolanaCluster = SolanaCluster.MAINNET,
    /** A null or blank URL makes endpoint fall back to the cluster. */
    @Volatile var override: String? = null,
) {
    /**
     * Example: an override of "  " is blank, so the getter returns cluster.endpoint.
     */
    val endpoint: String
        get() = override?.takeIf { it.isNotBlank() } ?: cluster.endpoint

    /** [failedOnChain] is set when the transaction landed and failed, not when Solana was unreachable. */
    class RpcException(message: String, val failedOnChain: Boolean = false) : Exception(message)

    /**
     * Runs on Dispatchers.IO because HttpURLConnection blocks. The id is fixed at 1 because each
     * connection carries a single request. Returns whatever "result" holds (object, string or
     * number), but never JSON null.
     */
    private suspend fun call(method: String, params: JSONArray): Any = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("jsonrpc", "2.0")
            .put("id", 1)
            .put("method", method)
            .put("params", params)
            .toString()

        val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            connectTimeout = 20_000
            readTimeout = 20_000
            doOutput = true
        }
        /**
         * An RpcException from the status check is rethrown unchanged, so the generic wrapper
         * below doesn't replace its message. Every other failure, such as a timeout or I/O error,
         * becomes an RpcException with failedOnChain false.
         */
        val text = try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code !in 200..299) {
                conn.errorStream?.close()
                throw RpcException("Solana RPC returned $code.")
            }
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: RpcException) {
            throw e
        } catch (e: Exception) {
            throw RpcException(e.message ?: "Couldn't reach Solana.")
        } finally {
            // The body has already been read into text at this point, so the connection is
            // released on both success and failure.
            conn.disconnect()
        }

        val root = try {
            JSONObject(text)
        } catch (_: Exception) {
            throw RpcException("Unreadable response from Solana.")
        }
        /**
         * A JSON-RPC error object takes precedence over any result, and its message is passed on
         * as is.
         */
        root.optJSONObject("error")?.let {
            throw RpcException(it.optString("message", "Solana rejected the request."))
        }
        if (root.isNull("result")) throw RpcException("Empty response from Solana.")
        root.get("result")
    }

    /**
     * Returns lamports at confirmed commitment, read from the "value" field of the result object.
     */
    suspend fun balance(address: String): Long {
        val params = JSONArray().put(address).put(JSONObject().put("commitment", "confirmed"))
        val result = call("getBalance", params) as? JSONObject
            ?: throw RpcException("Couldn't read that balance.")
        if (result.isNull("value")) throw RpcException("Couldn't read that balance.")
        return result.getLong("value")
    }

    suspend fun latestBlockhash(): String {
        val params = JSONArray().put(JSONObject().put("commitment", "finalized"))
        val result = call("getLatestBlockhash", params)
        val value = (result as? JSONObject)?.optJSONObject("value")
        // A missing or empty blockhash string counts as a failure.
        return value?.optString("blockhash")?.takeIf { it.isNotEmpty() }
            ?: throw RpcException("Couldn't fetch a recent blockhash.")
    }

    suspend fun send(base64Transaction: String): String {
        val params = JSONArray()
            .put(base64Transaction)
            .put(
                JSONObject()
                    .put("encoding", "base64")
                    .put("preflightCommitment", "confirmed")
                    .put("maxRetries", 5)
            )
        // The node simulates the transaction at confirmed commitment before forwarding it, and may
        // rebroadcast it up to 5 times. The string result is the signature, and a non-string
        // result is treated as missing.
        return call("sendTransaction", params) as? String
            ?: throw RpcException("Solana didn't return a signature.")
    }

    suspend fun airdrop(address: String, lamports: Long): String {
        val params = JSONArray().put(address).put(lamports)
        return call("requestAirdrop", params) as? String
            ?: throw RpcException("The faucet didn't return a signature.")
    }

    /** Returns the confirmation status, or null if the signature isn't known yet. */
    suspend fun status(signature: String): String? {
        val params = JSONArray()
            .put(JSONArray().put(signature))
            .put(JSONObject().put("searchTransactionHistory", true))
        // A null result throws inside call, so this early return only handles a non-object result.
        // The value array holds one entry per requested signature, here only index 0, and a null
        // entry means the node hasn't seen the signature.
        val result = call("getSignatureStatuses", params) as? JSONObject ?: return null
        val value = result.optJSONArray("value")?.takeIf { it.length() > 0 }?.optJSONObject(0)
            ?: return null
        // A landed failure throws here, so waitForConfirmation stops at once instead of polling
        // until its timeout.
        if (!value.isNull("err")) throw RpcException("The transaction failed on-chain.", failedOnChain = true)
        return value.optString("confirmationStatus").ifEmpty { null }
    }

    /**
     * Lamports that the transaction [signature] moved into [address]: its post- less its
     * pre-balance there, or 0 when the transaction doesn't touch the address.
     */
    suspend fun received(signature: String, address: String): Long {
        val params = JSONArray().put(signature).put(JSONObject().put("encoding", "json").put("commitment", "confirmed"))
        val result = call("getTransaction", params) as? JSONObject
        val keys = result?.optJSONObject("transaction")?.optJSONObject("message")?.optJSONArray("accountKeys")
        val meta = result?.optJSONObject("meta")
        if (keys == null || meta == null) throw RpcException("Couldn't read that transaction.")
        // accountKeys and the balance arrays share indexes. Example: the address at index 2 with
        // pre 1000 and post 6000 gives 5000, while a sender's net change comes out negative.
        val i = (0 until keys.length()).firstOrNull { keys.optString(it) == address } ?: return 0L
        return meta.getJSONArray("postBalances").getLong(i) - meta.getJSONArray("preBalances").getLong(i)
    }

    suspend fun waitForConfirmation(signature: String, timeoutMillis: Long = 40_000) {
        // Wall-clock deadline. Each pass makes one RPC and then sleeps 1.2 s, and a null or
        // "processed" status keeps polling. Any exception from status ends the wait early.
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            when (status(signature)) {
                "confirmed", "finalized" -> return
                else -> delay(1200)
            }
        }
        throw RpcException("Timed out waiting for confirmation.")
    }
}
