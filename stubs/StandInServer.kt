// Stand-in for the WELRELIA service at https://welrelia.ru (sign-in, accounts, the model, search attestation
// and billing), which can't be had here. A small HTTPS server on 127.0.0.1:443, started by the test harness;
// the test JVM maps welrelia.ru to it (stubs/hosts) and trusts its certificate. State is in memory. It does
// the work from what it is sent; payments stay unpaid unless a test's own call under /stand-in/ sets them.
package ru.welrelia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.json.JSONArray
import org.json.JSONObject

object StandInServer {
    /** The attestation extension of a device key's certificate; its fifth field is the challenge. */
    const val ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17"
    private const val STARTING_TOKENS = 5_000L
    private val plans = mapOf(
        "1m" to (199 to 1_000_000L), "3m" to (490 to 3_000_000L), "10m" to (1490 to 10_000_000L),
        "starter" to (390 to 2_000_000L), "basic" to (1190 to 6_000_000L), "pro" to (2990 to 20_000_000L),
    )

    class User(val id: String, val name: String, val email: String, val password: String, val team: String, var balance: Long)
    class Payment(val user: User, val plan: String, var status: String = "pending", var complete: Boolean = false)
    class Issued(val user: User, val keyId: String, val requestHash: String)

    private val users = mutableMapOf<String, User>()
    private val sessions = mutableMapOf<String, User>()
    private val csrfTokens = mutableSetOf<String>()
    private val resets = JSONArray()
    private val payments = mutableMapOf<String, Payment>()
    private val enrollNonces = mutableMapOf<String, User>()
    private val keys = mutableMapOf<String, Pair<User, PublicKey>>()
    private val searchNonces = mutableMapOf<String, Issued>()
    private val chatRequests = JSONArray()
    private val emptyReplyFor = mutableSetOf<User>()
    private val random = SecureRandom()

    /** Starts the server once per JVM; a start from another class loader finds the port taken and the server up. */
    @Synchronized
    fun start() {
        val server = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        } catch (running: BindException) {
            return
        }
        val keyStore = KeyStore.getInstance("PKCS12")
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newCachedThreadPool { Thread(it, "stand-in").apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            try {
                synchronized(this) { handle(exchange) }
            } catch (error: Exception) {
                error.printStackTrace()
                reply(exchange, 500, JSONObject().put("error", JSONObject().put("message", error.toString())))
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val query = params(exchange.requestURI.rawQuery)
        val cookies = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';')
            .map { it.trim().substringBefore('=') to it.trim().substringAfter('=', "") }.toMap()
        val user = sessions[cookies["session"]]
        when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /api/auth/csrf" -> {
                val token = token()
                csrfTokens += token
                exchange.responseHeaders.add("Set-Cookie", "csrf=$token; Path=/; Secure; HttpOnly")
                reply(exchange, 200, JSONObject().put("csrfToken", token))
            }
            "POST /api/auth/callback/credentials" -> {
                val form = params(body)
                val account = users[form["email"]]
                val error = when {
                    form["csrfToken"] != cookies["csrf"] || !csrfTokens.remove(form["csrfToken"]) -> "MissingCSRF"
                    account == null || account.password != form["password"] -> "invalid-credentials"
                    else -> null
                }
                if (error != null) {
                    reply(exchange, 200, JSONObject().put("url", "https://welrelia.ru/auth/login?error=$error"))
                } else {
                    exchange.responseHeaders.add("Set-Cookie", "session=${signIn(account!!)}; Path=/; Secure; HttpOnly")
                    reply(exchange, 200, JSONObject().put("url", form["callbackUrl"]))
                }
            }
            "POST /api/auth/join" -> {
                val join = JSONObject(body)
                val email = join.getString("email").trim().lowercase()
                val team = join.getString("team")
                when {
                    email in users -> fail(exchange, 400, "An user with this email already exists")
                    users.values.any { it.team == team } -> fail(exchange, 400, "A team with this slug already exists")
                    else -> {
                        addUser(email, join.getString("name"), join.getString("password"), team)
                        reply(exchange, 200, JSONObject().put("data", JSONObject().put("confirmEmail", false)))
                    }
                }
            }
            "POST /api/auth/forgot-password" -> {
                // Known and unknown addresses get the same answer; only known ones get a reset.
                val email = JSONObject(body).getString("email").trim().lowercase()
                if (email in users) resets.put(email)
                reply(exchange, 200, JSONObject())
            }
            "GET /api/chat/session" -> reply(exchange, 200, if (user == null) JSONObject().put("authenticated", false) else
                JSONObject().put("authenticated", true)
                    .put("user", JSONObject().put("id", user.id).put("name", user.name))
                    .put("balance", user.balance.toString())
                    .put("teamSlug", user.team)
                    .put("billingUrl", "https://welrelia.ru/teams/${user.team}/billing"))
            "POST /v1/chat/completions" -> if (user == null) fail(exchange, 401, "Unauthorized") else chat(exchange, user, body)
            "POST /v1/android/search" -> if (user == null) fail(exchange, 401, "Unauthorized") else search(exchange, user, JSONObject(body))
            "POST /api/create-payment" -> {
                val request = JSONObject(body)
                val plan = request.optString("plan")
                when {
                    user == null -> fail(exchange, 401, "Unauthorized")
                    plan !in plans || request.optString("teamSlug") != user.team -> fail(exchange, 400, "Bad plan or team")
                    else -> {
                        val returnId = UUID.randomUUID().toString()
                        payments[returnId] = Payment(user, plan)
                        reply(exchange, 200, JSONObject().put("url", "https://welrelia.ru/pay/$returnId"))
                    }
                }
            }
            "GET /api/payments/return-status" -> {
                val payment = payments[query["returnId"]]
                when {
                    user == null -> fail(exchange, 401, "Unauthorized")
                    payment == null || payment.user != user -> fail(exchange, 404, "Not found")
                    else -> reply(exchange, 200, JSONObject().put("status", payment.status).put("complete", payment.complete)
                        .put("plan", payment.plan).put("amount", plans.getValue(payment.plan).first.toString())
                        .put("teamSlug", payment.user.team))
                }
            }
            // Test-only calls.
            "POST /stand-in/user" -> {
                val email = query.getValue("email")
                val account = users[email] ?: addUser(email, query["name"] ?: "Тест", query["password"] ?: "password1", "team-${token().take(8).replace('_', '-')}")
                query["balance"]?.let { account.balance = it.toLong() }
                reply(exchange, 200, JSONObject().put("cookie", "session=${signIn(account)}"))
            }
            "POST /stand-in/payment" -> {
                val payment = payments.getValue(query.getValue("returnId"))
                payment.status = query.getValue("status")
                if (payment.status == "succeeded" && !payment.complete) {
                    payment.complete = true
                    payment.user.balance += plans.getValue(payment.plan).second
                }
                reply(exchange, 200, JSONObject())
            }
            "POST /stand-in/empty-reply" -> {
                emptyReplyFor += users.getValue(query.getValue("email"))
                reply(exchange, 200, JSONObject())
            }
            "GET /stand-in/resets" -> reply(exchange, 200, JSONObject().put("emails", resets))
            "GET /stand-in/attestation" -> {
                val account = users.getValue(query.getValue("email"))
                reply(exchange, 200, JSONObject().put("keys", keys.values.count { it.first == account })
                    .put("requests", JSONArray(chatRequests.toString())))
            }
            "POST /stand-in/attestation/remove" -> {
                val account = users.getValue(query.getValue("email"))
                keys.values.removeIf { it.first == account }
                reply(exchange, 200, JSONObject())
            }
            else -> fail(exchange, 404, "Not found")
        }
    }

    /**
     * The reply repeats the last user message, counts the earlier ones and names each image part; it is empty
     * once after a test's own call to /stand-in/empty-reply.
     */
    private fun chat(exchange: HttpExchange, user: User, body: String) {
        val keyId = exchange.requestHeaders.getFirst("X-WELRELIA-Android-Key-Id")
        val record = JSONObject().put("user", user.email).put("signed", keyId != null)
        if (keyId != null) {
            val issued = searchNonces.remove(exchange.requestHeaders.getFirst("X-WELRELIA-Android-Nonce"))
            val key = keys[keyId]
            val verified = issued != null && key != null && issued.keyId == keyId && issued.user == user &&
                key.first == user && issued.requestHash == sha256(JSONObject(body).toString()) &&
                Signature.getInstance("SHA256withECDSA").run {
                    initVerify(key.second)
                    update("WELRELIA-ANDROID-SEARCH-V1\n${user.id}\n${exchange.requestHeaders.getFirst("X-WELRELIA-Android-Nonce")}\n${issued.requestHash}".toByteArray())
                    runCatching { verify(Base64.getDecoder().decode(exchange.requestHeaders.getFirst("X-WELRELIA-Android-Signature"))) }.getOrDefault(false)
                }
            chatRequests.put(record.put("keyId", keyId).put("verified", verified))
            if (!verified) return fail(exchange, 403, "Attestation failed")
        } else {
            chatRequests.put(record)
        }
        val messages = JSONObject(body).getJSONArray("messages")
        val last = messages.getJSONObject(messages.length() - 1)
        val parts = last.optJSONArray("content") ?: JSONArray().put(JSONObject().put("type", "text").put("text", last.getString("content")))
        val reply = StringBuilder()
        for (index in 0 until parts.length()) {
            val part = parts.getJSONObject(index)
            if (part.getString("type") == "text") {
                reply.append(part.getString("text")).append("\n\n")
            } else {
                val url = part.getJSONObject("image_url").getString("url")
                val bytes = Base64.getDecoder().decode(url.substringAfter("base64,"))
                reply.append("Изображение ${url.substringAfter("data:").substringBefore(';')}, ${bytes.size} байт\n\n")
            }
        }
        reply.append("Предыдущих сообщений: ${messages.length() - 1}")
        if (emptyReplyFor.remove(user)) reply.setLength(0)
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        if (user.balance <= 0) {
            out.write("data: ${JSONObject().put("error", JSONObject().put("code", "402").put("message", "Недостаточно токенов на балансе"))}\n\n".toByteArray())
        } else {
            user.balance = maxOf(0, user.balance - reply.length)
            reply.chunked(24).forEach { chunk ->
                val delta = JSONObject().put("choices", JSONArray().put(JSONObject().put("delta", JSONObject().put("content", chunk))))
                out.write("data: $delta\n\n".toByteArray())
                out.flush()
            }
            out.write("data: [DONE]\n\n".toByteArray())
        }
    }

    private fun search(exchange: HttpExchange, user: User, request: JSONObject) {
        when (request.optString("action")) {
            "enroll-challenge" -> {
                val nonce = token()
                enrollNonces[nonce] = user
                reply(exchange, 200, JSONObject().put("nonce", nonce))
            }
            "enroll-complete" -> {
                val nonce = request.getString("nonce")
                val encoded = request.getJSONArray("certificateChain")
                val factory = CertificateFactory.getInstance("X.509")
                val chain = (0 until encoded.length()).map {
                    factory.generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(encoded.getString(it)))) as X509Certificate
                }
                val leaf = chain.first()
                val challenge = leaf.getExtensionValue(ATTESTATION_OID)?.let {
                    ASN1OctetString.getInstance(ASN1Sequence.getInstance(ASN1OctetString.getInstance(it).octets).getObjectAt(4)).octets
                }
                val signed = chain.size > 1 && runCatching { leaf.verify(chain[1].publicKey) }.isSuccess
                if (enrollNonces.remove(nonce) != user || !signed ||
                    !challenge.contentEquals(Base64.getUrlDecoder().decode(nonce))
                ) return fail(exchange, 400, "Attestation rejected")
                val keyId = sha256(leaf.publicKey.encoded)
                keys[keyId] = user to leaf.publicKey
                reply(exchange, 200, JSONObject().put("registered", true).put("keyId", keyId))
            }
            "key-status" -> reply(exchange, 200, JSONObject().put("registered", keys[request.optString("keyId")]?.first == user))
            "search-challenge" -> {
                val keyId = request.getString("keyId")
                if (keys[keyId]?.first != user) return fail(exchange, 403, "Unknown key")
                val nonce = token()
                val requestHash = sha256(request.getJSONObject("request").toString())
                searchNonces[nonce] = Issued(user, keyId, requestHash)
                reply(exchange, 200, JSONObject().put("nonce", nonce).put("requestHash", requestHash).put("userId", user.id))
            }
            else -> fail(exchange, 404, "Unknown action")
        }
    }

    private fun addUser(email: String, name: String, password: String, team: String) =
        User(UUID.randomUUID().toString(), name, email, password, team, STARTING_TOKENS).also { users[email] = it }

    private fun signIn(user: User) = token().also { sessions[it] = user }

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun sha256(text: String) = sha256(text.toByteArray())

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun params(raw: String?) = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun fail(exchange: HttpExchange, code: Int, message: String) =
        reply(exchange, code, JSONObject().put("error", JSONObject().put("message", message)))

    private fun reply(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
