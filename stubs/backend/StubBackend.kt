/*
 * Stand-in for the app's backend (the HTTP API behind BuildConfig.API_BASE_URL), which can't be had
 * here. It answers the endpoints the app calls, in the JSON shapes of the app's request and response
 * classes, keeps its state in memory (seeded from stubs/backend/seed.json) and computes every answer
 * from that state and the request. It binds to this machine's loopback only.
 *
 * Run on its own:  mvn -q test-compile exec:java -Dexec.classpathScope=test \
 *                      -Dexec.mainClass=stubs.backend.StubBackendKt -Dexec.args=8080
 * The 2FA and reset codes it issues are printed on its console (its stand-in for e-mail).
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors

fun main(args: Array<String>) {
    val backend = StubBackend().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Stand-in backend listening on ${backend.baseUrl}")
    Thread.currentThread().join()
}

/** An error answer: `{"error": message}` with this status. */
class HttpError(val status: Int, message: String) : Exception(message)

/** A request as the routes see it. */
class Call(val exchange: HttpExchange, val pathParams: List<String>, val bodyText: String) {
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { part ->
            val (k, v) = (part.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    val body: JsonObject by lazy {
        if (bodyText.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(bodyText).jsonObject
    }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun bearer(name: String): String? = header(name)?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
    fun string(key: String): String? = (body[key] as? JsonPrimitive)?.contentOrNull
    fun requireString(key: String): String = string(key)?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "$key is required")
}

/** A streamed answer (server-sent events); [write] sends its lines and returns when the stream ends. */
class Stream(val write: (OutputStream) -> Unit)

/** Kotlin values (maps, lists, strings, numbers, booleans, null, JsonElements) as JSON. */
fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to json(v) })
    is Iterable<*> -> JsonArray(value.map { json(it) })
    else -> JsonPrimitive(value.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to json(v) })

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

class StubBackend(private val seedFile: File = File("stubs/backend/seed.json")) {

    class User(val id: String, val name: String, val email: String, var password: String, val isPlatformAdmin: Boolean) {
        fun toJson() = obj("id" to id, "name" to name, "email" to email, "isPlatformAdmin" to isPlatformAdmin)
    }

    class Campaign(val id: String, val slug: String?, val orgName: String?, val config: JsonObject) {
        val name: String get() = config.str("name") ?: id
        val state: String? get() = config.str("state")
    }

    class Membership(val id: String, val userId: String, val campaignId: String, val role: String, val joinedAt: String)

    /** A sign-in awaiting its 2FA code, or a password reset awaiting its code. */
    class Pending(val userId: String, val purpose: String, var code: String, var verified: Boolean = false)

    private val random = SecureRandom()
    /** Fair, so a test polling the state can't starve the request threads. */
    private val lock = ReentrantLock(true)
    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null

    lateinit var seed: JsonObject
        private set
    val users = mutableListOf<User>()
    val campaigns = mutableListOf<Campaign>()
    val memberships = mutableListOf<Membership>()
    /** Session token → user id. */
    val sessions = mutableMapOf<String, String>()
    private val pending = mutableMapOf<String, Pending>()
    /** The last code issued per e-mail address (sign-in, resend or reset). */
    val issuedCodes = mutableMapOf<String, String>()

    /** The domains beyond sign-in, each with its own state and routes (StubBackendDomains.kt). */
    val people = PeopleDomain(this)
    val canvass = CanvassDomain(this)
    val smartTurf = SmartTurfDomain(this)
    val chat = ChatDomain(this)
    val messaging = MessagingDomain(this)
    val scan = ScanDomain(this)
    val push = PushDomain(this)

    init {
        reset()
    }

    /** Back to the seeded state: every account, session and change made since is dropped. */
    fun reset() = lock.withLock {
        seed = Json.parseToJsonElement(seedFile.readText()).jsonObject
        users.clear(); campaigns.clear(); memberships.clear(); sessions.clear(); pending.clear(); issuedCodes.clear()
        seed.getValue("users").jsonArray.map { it.jsonObject }.forEach {
            users += User(it.str("id")!!, it.str("name")!!, it.str("email")!!, it.str("password")!!,
                it["isPlatformAdmin"]?.jsonPrimitive?.booleanOrNull ?: false)
        }
        seed.getValue("campaigns").jsonArray.map { it.jsonObject }.forEach {
            campaigns += Campaign(it.str("id")!!, it.str("slug"), it.str("orgName"), it.getValue("config").jsonObject)
        }
        seed.getValue("memberships").jsonArray.map { it.jsonObject }.forEach {
            memberships += Membership(it.str("id")!!, it.str("userId")!!, it.str("campaignId")!!, it.str("role")!!, it.str("joinedAt")!!)
        }
        people.reset(seed)
        canvass.reset()
        smartTurf.reset(seed)
        chat.reset()
        messaging.reset(seed)
        scan.reset()
        push.reset()
    }

    fun start(port: Int = 0): StubBackend {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    val port: Int get() = server!!.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    // ----- Routing -----

    private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Any?)

    /** `{x}` in [path] matches one path segment, handed to the handler in [Call.pathParams]. */
    private fun route(method: String, path: String, handler: (Call) -> Any?) {
        routes += Route(method, Regex(path.replace(Regex("\\{[^}]+}"), "([^/]+)")), handler)
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val route = routes.firstOrNull { it.method == exchange.requestMethod && it.pattern.matches(path) }
            val params = route?.pattern?.matchEntire(path)?.groupValues?.drop(1).orEmpty()
            val call = Call(exchange, params.map { URLDecoder.decode(it, "UTF-8") }, exchange.requestBody.readBytes().decodeToString())
            val result = try {
                if (route == null) throw HttpError(404, "No route for ${exchange.requestMethod} $path")
                route.handler(call)
            } catch (e: HttpError) {
                e
            }
            when (result) {
                is HttpError -> send(exchange, result.status, obj("error" to result.message))
                is Stream -> {
                    exchange.responseHeaders.add("Content-Type", "text/event-stream")
                    exchange.sendResponseHeaders(200, 0)
                    exchange.responseBody.use { out -> runCatching { result.write(out) } }
                }
                else -> send(exchange, 200, json(result ?: obj("success" to true)))
            }
        } catch (e: Exception) {
            runCatching { send(exchange, 500, obj("error" to (e.message ?: e.toString()))) }
        } finally {
            exchange.close()
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.responseHeaders.add("X-Request-Id", UUID.randomUUID().toString())
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Runs [block] with the backend's state locked (the routes do; tests may, to read or change it). */
    fun <T> locked(block: () -> T): T = lock.withLock(block)

    internal fun get(path: String, handler: (Call) -> Any?) = route("GET", path) { locked { handler(it) } }
    internal fun post(path: String, handler: (Call) -> Any?) = route("POST", path) { locked { handler(it) } }
    internal fun put(path: String, handler: (Call) -> Any?) = route("PUT", path) { locked { handler(it) } }
    internal fun delete(path: String, handler: (Call) -> Any?) = route("DELETE", path) { locked { handler(it) } }

    /** A route whose answer is a stream; the handler runs unlocked and locks what it touches itself. */
    internal fun stream(method: String, path: String, handler: (Call) -> Any?) = route(method, path, handler)

    // ----- Helpers the routes share -----

    fun now(): String = Instant.now().toString()
    fun newId(prefix: String) = "$prefix-" + UUID.randomUUID().toString().take(8)
    private fun token() = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
    private fun code() = "%06d".format(random.nextInt(1_000_000))

    fun userById(id: String) = users.first { it.id == id }

    /** The signed-in user; 401 without a valid session. */
    internal fun Call.user(): User {
        val userId = bearer("Authorization")?.let { sessions[it] } ?: throw HttpError(401, "Not signed in")
        return userById(userId)
    }

    /** The campaign in X-Campaign-Id, which the signed-in user must belong to. */
    internal fun Call.campaign(): Campaign {
        val user = user()
        val id = header("X-Campaign-Id") ?: throw HttpError(400, "No campaign selected")
        val campaign = campaigns.firstOrNull { it.id == id } ?: throw HttpError(404, "Unknown campaign")
        if (memberships.none { it.userId == user.id && it.campaignId == id }) throw HttpError(403, "Not a member of this campaign")
        return campaign
    }

    fun membershipsOf(userId: String) = memberships.filter { it.userId == userId }

    fun membershipJson(m: Membership): JsonObject {
        val campaign = campaigns.first { it.id == m.campaignId }
        return obj(
            "id" to m.id, "userId" to m.userId, "campaignId" to m.campaignId, "role" to m.role,
            "campaignName" to campaign.name, "campaignSlug" to campaign.slug, "orgName" to campaign.orgName,
            "joinedAt" to m.joinedAt, "isActive" to true,
        )
    }

    private fun issueCode(p: Pending) {
        p.code = code()
        val email = userById(p.userId).email
        issuedCodes[email] = p.code
        println("[stub-backend] ${if (p.purpose == "reset") "password reset" else "sign-in"} code for $email: ${p.code}")
    }

    private fun Call.pending(purpose: String): Pending =
        bearer("X-2FA-Token")?.let { pending[it] }?.takeIf { it.purpose == purpose }
            ?: throw HttpError(401, "Your code has expired. Please start again.")

    // ----- Auth and campaign -----

    init {
        post("/api/auth/sign-in") { c ->
            val email = c.requireString("email").trim().lowercase()
            val user = users.firstOrNull { it.email.lowercase() == email && it.password == c.string("password") }
                ?: throw HttpError(401, "Invalid email or password")
            val pendingToken = token()
            pending[pendingToken] = Pending(user.id, "signin", "").also { issueCode(it) }
            obj("requiresVerification" to true, "email" to user.email, "pendingToken" to pendingToken)
        }
        post("/api/auth/verify-code") { c ->
            val p = c.pending("signin")
            if (c.string("code")?.trim() != p.code) throw HttpError(400, "Invalid verification code")
            pending.remove(c.bearer("X-2FA-Token"))
            val sessionToken = token()
            sessions[sessionToken] = p.userId
            val mine = membershipsOf(p.userId)
            obj(
                "sessionToken" to sessionToken,
                "campaignId" to mine.firstOrNull()?.campaignId,
                "user" to userById(p.userId).toJson(),
                "memberships" to mine.map { membershipJson(it) },
                "activeMembership" to mine.firstOrNull()?.let { membershipJson(it) },
            )
        }
        post("/api/auth/resend-code") { c ->
            issueCode(c.pending("signin"))
            null
        }
        post("/api/auth/forgot-password") { c ->
            val email = c.requireString("email").trim().lowercase()
            val user = users.firstOrNull { it.email.lowercase() == email } ?: throw HttpError(404, "No account uses that email")
            val pendingToken = token()
            pending[pendingToken] = Pending(user.id, "reset", "").also { issueCode(it) }
            obj("success" to true, "pendingToken" to pendingToken)
        }
        post("/api/auth/verify-reset-code") { c ->
            val p = c.pending("reset")
            if (c.string("code")?.trim() != p.code) throw HttpError(400, "Invalid reset code")
            p.verified = true
            null
        }
        post("/api/auth/set-new-password") { c ->
            val p = c.pending("reset")
            if (!p.verified) throw HttpError(400, "Verify the reset code first")
            val password = c.requireString("password")
            if (password.length < 8) throw HttpError(400, "Password must be at least 8 characters")
            userById(p.userId).password = password
            pending.remove(c.bearer("X-2FA-Token"))
            sessions.values.removeAll { it == p.userId }
            null
        }
        post("/api/auth/sign-out") { c ->
            c.bearer("Authorization")?.let { sessions.remove(it) }
            null
        }
        get("/api/auth/me") { c ->
            val user = c.user()
            val mine = membershipsOf(user.id)
            val active = mine.firstOrNull { it.campaignId == c.header("X-Campaign-Id") } ?: mine.firstOrNull()
            obj(
                "user" to user.toJson(),
                "memberships" to mine.map { membershipJson(it) },
                "activeMembership" to active?.let { membershipJson(it) },
            )
        }
        get("/api/campaign/config") { c -> c.campaign().config }
        people.register()
        canvass.register()
        smartTurf.register()
        chat.register()
        messaging.register()
        scan.register()
        push.register()
    }
}
