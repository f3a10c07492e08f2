// A STAND-IN, not the real backends: one small HTTP server on 127.0.0.1 that answers every call of
// the app's four clients (SubscriptionService, DomandaService, VocabolarioService and
// DataRefreshService), so the app can be run and tried on this machine. Each reply is computed from
// the requests it has received since it started; nothing is kept on disk. Built with the test
// sources and started by the launcher (src/test/.../Launcher.kt).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Serves the data found in [dataRoot] and the API calls on a loopback port. */
class StandInServer(private val dataRoot: File) {
    private var server: HttpServer? = null
    private var port = 0
    val baseUrl: String get() = "http://127.0.0.1:$port"

    private class Subscriber(val email: String, var level: String, val sid: String, var confirmed: Boolean = false)
    private class Learner(val days: MutableSet<Int> = sortedSetOf(), val firstSeen: MutableMap<String, Int> = mutableMapOf())
    private class Session(val learner: String, val items: List<Pair<String, Boolean>>)

    private val subscribers = mutableMapOf<String, Subscriber>()
    private val answers = mutableMapOf<Int, MutableList<Triple<String, String, String>>>()
    private val learners = mutableMapOf<String, Learner>()
    private val sessions = mutableMapOf<String, Session>()
    private val claims = mutableMapOf<String, Int>()
    private val retests = mutableMapOf<String, String>()

    private val questions = listOf(
        "Qual è il tuo piatto preferito?",
        "Che cosa fai la domenica mattina?",
        "Dove vorresti andare in vacanza?",
        "Qual è la prima parola italiana che hai imparato?",
        "Che tempo fa oggi da te?",
    )

    /** Starts serving: on a free port the first time, on the same port after a [stop]. */
    fun start(): StandInServer = apply {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).also {
            it.createContext("/", ::handle)
            it.start()
            port = it.address.port
        }
    }

    /** Stops answering, as a server that is down; what it was told stays for the next [start]. */
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            synchronized(this) { route(exchange) }
        } catch (e: Exception) {
            Reply(500, error("${e.javaClass.simpleName}: ${e.message}"))
        }
        val bytes = reply.body
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json") {
        constructor(code: Int, json: JsonElement) : this(code, json.toString().toByteArray())
    }

    private fun error(text: String) = buildJsonObject { put("error", text) }

    private fun ok(json: JsonElement) = Reply(200, json)

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        val post = ex.requestMethod == "POST"
        val body = if (post) Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }).jsonObject else JsonObject(emptyMap())
        val query = ex.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val parts = path.trim('/').split('/')
        return when {
            post && path == "/api/v1/subscribe" -> subscribe(body)
            !post && parts.take(3) == listOf("api", "v1", "me") && parts.size == 4 -> subscribers[parts[3]]?.let { ok(status(it)) }
                ?: Reply(404, error("unknown token"))
            post && parts.take(3) == listOf("api", "v1", "level") && parts.size == 4 -> subscribers[parts[3]]?.let {
                it.level = body.string("level") ?: it.level
                ok(status(it))
            } ?: Reply(404, error("unknown token"))
            !post && parts.size == 2 && parts[0] == "p" -> subscribers[parts[1]]?.let {
                it.confirmed = true
                page("Iscrizione attiva: una email al giorno, livello ${it.level}.")
            } ?: Reply(404, page("Link non valido.").body, "text/html; charset=utf-8")
            !post && parts.size == 2 && parts[0] == "u" -> subscribers.remove(parts[1])?.let { page("Iscrizione cancellata.") }
                ?: Reply(404, page("Link non valido.").body, "text/html; charset=utf-8")
            parts.take(3) == listOf("api", "v1", "domanda") && parts.size == 4 -> domanda(parts[3].toInt(), post, body)
            post && parts.take(4) == listOf("api", "v1", "corpus", "guesses") -> {
                val words = body["guesses"]!!.jsonArray.map { it.jsonPrimitive.content }
                produced(body.string("id")!!, parts[4].toInt(), words)
                ok(buildJsonObject { put("ok", true) })
            }
            post && parts.take(4) == listOf("api", "v1", "corpus", "categorie") -> {
                produced(body.string("id")!!, parts[4].toInt(), emptyList())
                ok(buildJsonObject { put("ok", true) })
            }
            !post && parts.take(3) == listOf("api", "v1", "corpus") && parts.size == 4 -> farm(parts[3], query["day"]!!.toInt())
            !post && path == "/data/vocabolario/config.json" -> ok(buildJsonObject {
                put("version", 1); put("enabled", true); put("bank", bank); put("items", dealSize); put("minutes", 3)
            })
            post && path == "/api/v1/vocabolario/session" -> deal(body.string("id")!!)
            post && parts.take(4) == listOf("api", "v1", "vocabolario", "session") && parts.size == 5 -> score(parts[4], body)
            !post && parts.take(4) == listOf("api", "v1", "vocabolario", "claim") && parts.size == 5 -> claims[parts[4]]?.let { ok(claim(it)) }
                ?: Reply(404, error("no claim"))
            post && path == "/api/v1/vocabolario/retest" -> {
                val email = body.string("email").orEmpty()
                if ("@" !in email) return Reply(400, error("Indirizzo email non valido."))
                retests[body.string("id")!!] = email
                ok(buildJsonObject { put("ok", true) })
            }
            !post && (path.startsWith("/data/") || path.startsWith("/corpus/")) -> file(path)
            else -> Reply(404, error("no route for ${ex.requestMethod} $path"))
        }
    }

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun page(text: String) = Reply(200, "<!doctype html><p>$text</p>".toByteArray(), "text/html; charset=utf-8")

    // Subscriptions

    private fun status(s: Subscriber) = buildJsonObject {
        put("level", s.level); put("email", s.email); put("confirmed", s.confirmed); put("sid", s.sid)
    }

    private fun subscribe(body: JsonObject): Reply {
        val email = body.string("email").orEmpty().trim()
        val level = body.string("level") ?: "A2"
        if ("@" !in email || email.startsWith("@") || email.endsWith("@")) {
            return Reply(422, error("Questo indirizzo non sembra valido."))
        }
        val existing = subscribers.entries.firstOrNull { it.value.email.equals(email, ignoreCase = true) }
        val token = existing?.key ?: UUID.randomUUID().toString().replace("-", "")
        val s = existing?.value ?: Subscriber(email, level, "sub_" + token.take(12)).also { subscribers[token] = it }
        s.level = level
        // The confirmation email is not sent; its link is printed instead.
        println("stand-in: confirmation link for $email: $baseUrl/p/$token")
        return ok(buildJsonObject {
            put("url", "/p/$token"); put("level", s.level); put("isNew", existing == null)
            put("confirmed", s.confirmed); put("sid", s.sid)
        })
    }

    // Domanda and the learner's corpus

    private fun domanda(day: Int, post: Boolean, body: JsonObject): Reply {
        val list = answers.getOrPut(day) { mutableListOf() }
        if (post) {
            val text = body.string("text").orEmpty().trim()
            if (text.isEmpty()) return Reply(400, buildJsonObject { put("ok", false); put("error", "empty") })
            val id = body.string("id")!!
            list.removeAll { it.first == id }
            list.add(Triple(id, text, java.time.Instant.now().toString()))
            produced(id, day, text.split(Regex("\\W+")))
        }
        val risposte = buildJsonArray { list.forEach { add(buildJsonObject { put("t", it.second); put("at", it.third) }) } }
        return ok(buildJsonObject {
            if (post) {
                put("ok", true); put("text", list.last().second)
            } else {
                put("domanda", questions[Math.floorMod(day, questions.size)])
            }
            put("risposte", risposte)
        })
    }

    private fun produced(id: String, day: Int, words: List<String>) {
        val learner = learners.getOrPut(id) { Learner() }
        learner.days.add(day)
        words.map { it.lowercase() }.filter { it.length > 1 }.forEach { learner.firstSeen.putIfAbsent(it, day) }
    }

    private fun farm(id: String, day: Int): Reply {
        val learner = learners[id] ?: Learner()
        return ok(buildJsonObject {
            put("days", learner.days.count { it <= day })
            put("parole", learner.firstSeen.count { it.value <= day })
            put("settimana", learner.firstSeen.count { it.value in (day - 6)..day })
        })
    }

    // Vera o Finta: real words from the data folder's corpus and guesses; invented ones made from
    // them by changing one vowel.

    private val bank = "stand-in-1"
    private val dealSize = 60

    private fun words(path: String): List<String> =
        File(dataRoot, path).takeIf { it.isFile }?.let { f -> Json.parseToJsonElement(f.readText()).jsonArray.map { it.toWordOrNull() } }
            ?.filterNotNull().orEmpty()

    private fun JsonElement.toWordOrNull(): String? =
        (this as? JsonPrimitive)?.content ?: (this as? JsonObject)?.string("w")

    /** Real words with their level (A1 and A2 from the corpus, B1 for the other guesses). */
    private fun reals(): Map<String, String> {
        val out = linkedMapOf<String, String>()
        words("corpus/a1.json").forEach { out[it] = "A1" }
        words("corpus/a2.json").forEach { out.putIfAbsent(it, "A2") }
        words("corpus/guesses.json").forEach { out.putIfAbsent(it, "B1") }
        return out
    }

    private fun invented(real: Set<String>): List<String> = real.mapNotNull { w ->
        val i = w.indexOfFirst { it in "aeiou" }
        if (i < 0) return@mapNotNull null
        val v = "aeiou"[("aeiou".indexOf(w[i]) + 2) % 5]
        (w.substring(0, i) + v + w.substring(i + 1)).takeIf { it !in real }
    }.distinct()

    private fun deal(learner: String): Reply {
        val reals = reals().keys.shuffled()
        val fakes = invented(reals.toSet()).shuffled()
        val fakeCount = minOf(fakes.size, dealSize / 4)
        val items = (reals.take(dealSize - fakeCount).map { it to true } + fakes.take(fakeCount).map { it to false }).shuffled()
        val id = UUID.randomUUID().toString()
        sessions[id] = Session(learner, items)
        return ok(buildJsonObject {
            put("session_id", id); put("bank", bank); put("zones", 4)
            put("items", buildJsonArray { items.forEachIndexed { i, (d, _) -> add(buildJsonObject { put("i", i); put("d", d) }) } })
        })
    }

    private fun score(sessionId: String, body: JsonObject): Reply {
        val session = sessions[sessionId] ?: return Reply(404, error("unknown session"))
        val said = body["answers"]!!.jsonArray.associate {
            it.jsonObject["i"]!!.jsonPrimitive.content.toInt() to (it.jsonObject.string("a") == "vera")
        }
        val levels = reals()
        val realItems = session.items.withIndex().filter { it.value.second }
        val fakeItems = session.items.withIndex().filter { !it.value.second }
        val hitRate = realItems.count { said[it.index] == true }.toDouble() / realItems.size.coerceAtLeast(1)
        val falseAlarms = fakeItems.count { said[it.index] == true }.toDouble() / fakeItems.size.coerceAtLeast(1)
        if (falseAlarms > 1.0 / 3) {
            return ok(buildJsonObject {
                put("valid", false); put("reason", "too_many_false_alarms"); put("false_alarm_rate", falseAlarms)
            })
        }
        val ceiling = 12000
        val raw = ((hitRate - falseAlarms) / (1 - falseAlarms)).coerceIn(0.0, 1.0)
        val words = (raw * ceiling / 10).roundToInt() * 10
        val level = when {
            words >= 9000 -> "C1"; words >= 6000 -> "B2"; words >= 3500 -> "B1"; words >= 1500 -> "A2"; else -> "A1"
        }
        val previous = claims[session.learner]
        claims[session.learner] = words
        val display = "%,d".format(words).replace(',', '.')
        return ok(buildJsonObject {
            put("valid", true)
            put("estimate", buildJsonObject { put("words", words); put("raw", raw); put("level", level) })
            put("display", display)
            put("statement", buildJsonObject {
                put("it", "Conosci le parole di un livello $level."); put("en", "You know the words of level $level."); put("level", level)
            })
            put("false_alarm_rate", falseAlarms)
            put("confidence", 0.8)
            put("bands", buildJsonObject {
                realItems.groupBy { levels[it.value.first] ?: "B1" }.forEach { (lv, items) ->
                    val claimed = items.count { said[it.index] == true }
                    put(lv, buildJsonObject {
                        put("lexicon", items.size); put("shown", items.size); put("claimed", claimed)
                        put("p", claimed.toDouble() / items.size)
                    })
                }
            })
            put("share_text", "Conosco circa $display parole italiane. Tu quante? https://wordgame.example/?s=test")
            put("ceiling", ceiling)
            if (previous != null) put("previous", previous)
        })
    }

    private fun claim(words: Int) = buildJsonObject {
        put("tier", "measured"); put("source", "test"); put("bank", bank); put("confidence", 0.8)
        put("estimate", buildJsonObject { put("words", words) })
    }

    // Data files, as DataRefreshService fetches them.

    private fun file(path: String): Reply {
        val root = dataRoot.canonicalFile
        val f = File(root, path.trimStart('/')).canonicalFile
        if (!f.path.startsWith(root.path + File.separator) || !f.isFile) return Reply(404, error("no file $path"))
        return Reply(200, f.readBytes())
    }
}
