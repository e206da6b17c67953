// Stand-in for a Solana cluster's JSON-RPC endpoint (no real network), written for this project's
// tests and start example. It serves exactly what com.solnomex.taply.core.SolanaRpc sends, on
// 127.0.0.1, from in-memory balances, issued blockhashes and known signatures.
package solana

import com.solnomex.taply.core.Base58
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

class SolanaRpcServer : AutoCloseable {
    private class RpcError(val code: Int, message: String) : Exception(message)

    private class Instruction(val programIndex: Int, val accounts: List<Int>, val data: ByteArray)

    /** Reads a wire-format transaction; running off the end means it can't be decoded. */
    private class Reader(val bytes: ByteArray) {
        var pos = 0

        fun u8(): Int = bytes.getOrNull(pos++)?.toInt()?.and(0xff) ?: throw undecodable()

        fun take(n: Int): ByteArray {
            if (n < 0 || pos + n > bytes.size) throw undecodable()
            return bytes.copyOfRange(pos, pos + n).also { pos += n }
        }

        /** Solana's compact-u16: 7 bits per byte, low bits first, at most 3 bytes. */
        fun compactU16(): Int {
            var value = 0
            for (i in 0 until 3) {
                val b = u8()
                value = value or ((b and 0x7f) shl (7 * i))
                if (b and 0x80 == 0) return value
            }
            throw undecodable()
        }
    }

    private val lock = Any()
    private val random = SecureRandom()
    private val balances = HashMap<String, Long>()
    private val blockhashes = HashSet<String>()
    private val signatures = HashMap<String, Long>() // signature -> slot it landed in
    private val transactions = HashMap<String, JSONObject>() // sent signature -> getTransaction's answer
    private var slot = 0L
    private var server: HttpServer? = null

    val url: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "Server not started" }.address.port}/"

    fun start(): SolanaRpcServer {
        synchronized(lock) {
            check(server == null) { "Server already started" }
            server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
                createContext("/") { handle(it) }
                start()
            }
        }
        return this
    }

    fun balance(address: String): Long = synchronized(lock) { balances[address] ?: 0L }

    fun fund(address: String, lamports: Long) {
        require(lamports >= 0) { "lamports must not be negative" }
        synchronized(lock) { balances[address] = balance(address) + lamports }
    }

    override fun close() {
        val running = synchronized(lock) { server.also { server = null } }
        running?.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.bufferedReader(Charsets.UTF_8).readText()
            val reply = answer(body).toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        } finally {
            exchange.close()
        }
    }

    private fun answer(body: String): JSONObject {
        val request = try {
            JSONObject(body)
        } catch (_: Exception) {
            return response(JSONObject.NULL).put("error", error(-32700, "Parse error"))
        }
        val response = response(request.opt("id") ?: JSONObject.NULL)
        return try {
            val params = request.optJSONArray("params") ?: JSONArray()
            val result = synchronized(lock) {
                // Here the slot moves on by one with each request, whereas a real cluster's slots
                // advance with time, whatever requests arrive.
                slot++
                dispatch(request.optString("method"), params)
            }
            response.put("result", result)
        } catch (e: RpcError) {
            response.put("error", error(e.code, e.message.orEmpty()))
        } catch (e: Exception) {
            response.put("error", error(-32603, "Internal error: ${e.message}"))
        }
    }

    private fun response(id: Any) = JSONObject().put("jsonrpc", "2.0").put("id", id)

    private fun error(code: Int, message: String) = JSONObject().put("code", code).put("message", message)

    private fun withContext(value: Any) =
        JSONObject().put("context", JSONObject().put("slot", slot)).put("value", value)

    /** Runs under [lock]. */
    private fun dispatch(method: String, params: JSONArray): Any = when (method) {
        "getBalance" -> withContext(balance(address(params)))
        "getLatestBlockhash" -> {
            // Every blockhash issued here stays valid for good; a real cluster stops accepting a
            // blockhash after about 150 blocks.
            val blockhash = Base58.encode(randomBytes(32)).also { blockhashes += it }
            withContext(JSONObject().put("blockhash", blockhash).put("lastValidBlockHeight", slot + 150))
        }
        "sendTransaction" -> send(params)
        "requestAirdrop" -> {
            val address = address(params)
            val lamports = params.optLong(1, -1)
            if (lamports <= 0) throw RpcError(-32602, "Invalid params: lamports must be a positive number")
            fund(address, lamports)
            Base58.encode(randomBytes(64)).also { signatures[it] = slot }
        }
        "getTransaction" -> transactions[params.optString(0)] ?: JSONObject.NULL
        "getSignatureStatuses" -> {
            val wanted = params.optJSONArray(0)
                ?: throw RpcError(-32602, "Invalid params: expected a list of signatures")
            val statuses = JSONArray()
            for (i in 0 until wanted.length()) {
                val landed = signatures[wanted.optString(i)]
                statuses.put(
                    if (landed == null) JSONObject.NULL else JSONObject()
                        .put("slot", landed)
                        .put("confirmations", JSONObject.NULL)
                        .put("err", JSONObject.NULL)
                        .put("confirmationStatus", "confirmed")
                )
            }
            withContext(statuses)
        }
        else -> throw RpcError(-32601, "Method not found")
    }

    private fun send(params: JSONArray): String {
        val encoded = params.optString(0)
        val encoding = params.optJSONObject(1)?.optString("encoding", "base58") ?: "base58"
        val raw = when (encoding) {
            "base64" -> runCatching { Base64.getDecoder().decode(encoded) }.getOrNull()
            "base58" -> Base58.decode(encoded)
            else -> throw RpcError(-32602, "Invalid params: unsupported encoding $encoding")
        }?.takeIf { it.isNotEmpty() } ?: throw undecodable()

        val reader = Reader(raw)
        val signed = List(reader.compactU16()) { reader.take(64) }
        val message = raw.copyOfRange(reader.pos, raw.size)
        val requiredSignatures = reader.u8()
        // Versioned messages are refused here, but a real cluster also accepts version 0
        // transactions.
        if (requiredSignatures and 0x80 != 0) throw RpcError(-32602, "Only legacy transactions are supported")
        reader.take(2) // read-only account counts; a transfer doesn't need them
        val keys = List(reader.compactU16()) { reader.take(32) }
        val blockhash = Base58.encode(reader.take(32))
        val instructions = List(reader.compactU16()) {
            Instruction(reader.u8(), List(reader.compactU16()) { reader.u8() }, reader.take(reader.compactU16()))
        }
        if (reader.pos != raw.size) throw undecodable()

        if (requiredSignatures == 0 || signed.size != requiredSignatures || keys.size < requiredSignatures ||
            signed.indices.any { !verifies(keys[it], message, signed[it]) }
        ) throw RpcError(-32003, "Transaction signature verification failure")
        if (blockhash !in blockhashes) throw failed("Blockhash not found")
        val signature = Base58.encode(signed[0])
        if (signature in signatures) throw failed("This transaction has already been processed")

        val transfer = instructions.singleOrNull()
        val data = transfer?.data
        // Only one System Program transfer from the fee payer is carried out here, whereas a real
        // cluster runs any instructions for any programs.
        if (transfer == null || data == null || data.size != 12 || littleEndian(data, 0, 4) != 2L ||
            keys.getOrNull(transfer.programIndex)?.all { it.toInt() == 0 } != true ||
            transfer.accounts.size != 2 || transfer.accounts.any { it >= keys.size } || transfer.accounts[0] != 0
        ) throw failed("only a single System Program transfer from the fee payer is supported")

        val from = Base58.encode(keys[0])
        val to = Base58.encode(keys[transfer.accounts[1]])
        val lamports = littleEndian(data, 4, 8)
        if (lamports < 0 || balance(from) - FEE < lamports) {
            throw failed("insufficient funds for $lamports lamports plus the $FEE-lamport fee")
        }
        val accounts = keys.map { Base58.encode(it) }
        val before = accounts.map { balance(it) }
        // A flat 5000-lamport fee is charged per transaction here; a real cluster charges 5000
        // lamports per signature plus any priority fee.
        balances[from] = balance(from) - lamports - FEE
        balances[to] = balance(to) + lamports
        signatures[signature] = slot
        transactions[signature] = JSONObject().put("slot", slot)
            .put("transaction", JSONObject().put("signatures", JSONArray().put(signature))
                .put("message", JSONObject().put("accountKeys", JSONArray(accounts))))
            .put("meta", JSONObject().put("err", JSONObject.NULL).put("fee", FEE)
                .put("preBalances", JSONArray(before)).put("postBalances", JSONArray(accounts.map { balance(it) })))
        return signature
    }

    private fun address(params: JSONArray): String {
        val address = params.optString(0)
        if (Base58.decode(address)?.size != 32) throw RpcError(-32602, "Invalid param: not a valid address")
        return address
    }

    private fun verifies(key: ByteArray, message: ByteArray, signature: ByteArray): Boolean = try {
        Ed25519Signer().run {
            init(false, Ed25519PublicKeyParameters(key, 0))
            update(message, 0, message.size)
            verifySignature(signature)
        }
    } catch (_: IllegalArgumentException) {
        false // not a valid ed25519 public key
    }

    private fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }

    private companion object {
        const val FEE = 5000L

        fun undecodable() = RpcError(-32602, "Invalid params: failed to decode the transaction")

        fun failed(reason: String) = RpcError(-32002, "Transaction simulation failed: $reason")

        fun littleEndian(bytes: ByteArray, offset: Int, size: Int): Long =
            (size - 1 downTo 0).fold(0L) { acc, i -> (acc shl 8) or (bytes[offset + i].toLong() and 0xff) }
    }
}
