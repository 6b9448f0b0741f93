/*
 * Part of the stand-in backend (see StubBackend.kt): door-to-door canvassing. The doors are the
 * seeded voter file; each campaign keeps every door's latest outcome, applies each knock once per
 * idempotency key, and reads handwritten door notes with the OCR engine the machine has (Debian's
 * tesseract-ocr), where the real backend uses an AI model that can't be had here.
 */
package stubs.backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** The text Debian's OCR engine reads from an image, a block of lines. */
fun tesseract(image: BufferedImage): String {
    val file = File.createTempFile("page", ".png")
    try {
        ImageIO.write(image, "png", file)
        val process = ProcessBuilder("tesseract", file.path, "stdout", "--psm", "6", "-l", "eng")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val text = process.inputStream.bufferedReader().readText()
        process.waitFor(30, TimeUnit.SECONDS)
        return text
    } finally {
        file.delete()
    }
}

class CanvassDomain(private val backend: StubBackend) {

    /** A door's latest outcome in one campaign, with the mutation that set it. */
    class Door {
        var status = "unvisited"
        var subStatus: String? = null
        var note: String? = null
        var surveyResponses: Map<String, String>? = null
        var lastVisitedAt: String? = null
        var mutationId: String? = null
        var clientSequence: Long? = null
        var clientDeviceId: String? = null
        var clientCreatedAt: Long? = null
    }

    class Knock(val campaignId: String, val userId: String, val voterId: String, val day: LocalDate)

    /** campaign id → voter id → door. */
    val doors = mutableMapOf<String, MutableMap<String, Door>>()
    /** Idempotency key → the answer it got, so a repeated send changes nothing. */
    val applied = mutableMapOf<String, JsonObject>()
    val knocks = mutableListOf<Knock>()

    fun reset() {
        doors.clear(); applied.clear(); knocks.clear()
    }

    fun door(campaignId: String, voterId: String) = doors.getOrPut(campaignId) { mutableMapOf() }.getOrPut(voterId) { Door() }

    fun metres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * 6_371_000 * asin(sqrt(a))
    }

    /** A door as the app's Household reads it (the status as the enum's name, the sub-status as its value). */
    private fun householdJson(v: Voter, d: Door) = obj(
        "id" to v.id, "firstName" to v.firstName, "lastName" to v.lastName, "address" to v.address, "apt" to null,
        "city" to v.city, "zip" to v.zip, "lat" to v.lat, "lng" to v.lng, "party" to v.party, "birthYear" to v.birthYear,
        "canvassStatus" to d.status.uppercase(), "lastVisitedAt" to d.lastVisitedAt, "lastNote" to d.note,
        "subStatus" to d.subStatus, "surveyResponses" to d.surveyResponses,
        "latestMutationId" to d.mutationId, "latestClientSequence" to d.clientSequence,
        "latestClientDeviceId" to d.clientDeviceId, "latestClientCreatedAtEpochMs" to d.clientCreatedAt,
    )

    /**
     * Applies a knock once per idempotency key; a knock older (by the device's sequence) than the
     * door's latest from the same device is acknowledged but changes nothing.
     */
    private fun knock(c: Call, change: (Door) -> Unit): JsonObject {
        val user = with(backend) { c.user() }
        val campaign = with(backend) { c.campaign() }
        val key = c.requireString("idempotencyKey")
        applied[key]?.let { return it }
        val voterId = c.requireString("voterId")
        backend.people.voter(voterId) ?: throw HttpError(404, "Unknown voter")
        val b = c.body
        val door = door(campaign.id, voterId)
        val sequence = b.long("clientSequence")
        val stale = door.clientDeviceId == b.str("clientDeviceId") && (door.clientSequence ?: Long.MIN_VALUE) > (sequence ?: Long.MIN_VALUE)
        if (!stale) {
            change(door)
            door.mutationId = b.str("clientMutationId"); door.clientSequence = sequence
            door.clientDeviceId = b.str("clientDeviceId"); door.clientCreatedAt = b.long("clientCreatedAtEpochMs")
            knocks += Knock(campaign.id, user.id, voterId, LocalDate.now(ZoneOffset.UTC))
        }
        return obj(
            "success" to true, "knockId" to backend.newId("knock"), "latestMutationId" to door.mutationId,
            "latestClientSequence" to door.clientSequence, "latestClientDeviceId" to door.clientDeviceId,
            "latestClientCreatedAtEpochMs" to door.clientCreatedAt,
        ).also { applied[key] = it }
    }

    fun register() = with(backend) {
        post("/api/canvass/households") { c ->
            c.user()
            val campaign = c.campaign()
            val lat = c.body.dbl("lat") ?: throw HttpError(400, "lat is required")
            val lng = c.body.dbl("lng") ?: throw HttpError(400, "lng is required")
            val radius = c.body.int("radiusMeters") ?: 800
            val within = people.voters.map { it to metres(lat, lng, it.lat, it.lng) }
                .filter { it.second <= radius }.sortedBy { it.second }.map { it.first }
                .take(c.body.int("limit") ?: 100)
            val today = LocalDate.now(ZoneOffset.UTC)
            val todays = knocks.filter { it.campaignId == campaign.id && it.day == today }
            obj(
                "households" to within.map { householdJson(it, door(campaign.id, it.id)) },
                "stats" to obj(
                    "total" to within.size,
                    "reachedTotal" to within.count { door(campaign.id, it.id).status in setOf("supporter", "not_supporter", "undecided") },
                    "knockedToday" to todays.map { it.voterId }.distinct().count { door(campaign.id, it).status != "unvisited" },
                    "activeVolunteers" to todays.map { it.userId }.distinct().size,
                ),
            )
        }
        post("/api/canvass/record") { c ->
            knock(c) { door ->
                door.status = c.requireString("status")
                door.subStatus = c.string("subStatus")
                door.note = c.string("note")
                door.surveyResponses = c.body.strMap("surveyResponses")?.takeIf { it.isNotEmpty() }
                door.lastVisitedAt = now()
            }
        }
        post("/api/canvass/reset") { c ->
            knock(c) { door ->
                door.status = "unvisited"; door.subStatus = null; door.note = null
                door.surveyResponses = null; door.lastVisitedAt = null
            }
        }
        post("/api/canvass/parse-handwriting") { c ->
            c.user()
            val image = Base64.getDecoder().decode(c.requireString("image"))
            val doorsSent = c.body["households"]?.jsonArray?.map { it.jsonObject }.orEmpty()
            readNote(ocr(image), doorsSent)
        }
    }

    /** The text tesseract reads from the drawing (light strokes on a dark ground, as the app sends it). */
    private fun ocr(png: ByteArray): String {
        val drawing = ImageIO.read(ByteArrayInputStream(png)) ?: return ""
        // Dark ink on white, cropped to the ink with a margin, as the engine reads best.
        var minX = drawing.width; var minY = drawing.height; var maxX = -1; var maxY = -1
        val ink = Array(drawing.height) { y ->
            BooleanArray(drawing.width) { x ->
                val rgb = drawing.getRGB(x, y)
                val light = ((rgb shr 16 and 0xFF) + (rgb shr 8 and 0xFF) + (rgb and 0xFF)) / 3 > 128
                if (light) { minX = minOf(minX, x); minY = minOf(minY, y); maxX = maxOf(maxX, x); maxY = maxOf(maxY, y) }
                light
            }
        }
        if (maxX < 0) return ""
        val margin = 24
        val page = BufferedImage(maxX - minX + 2 * margin, maxY - minY + 2 * margin, BufferedImage.TYPE_BYTE_GRAY)
        for (y in 0 until page.height) for (x in 0 until page.width) {
            val sx = x + minX - margin; val sy = y + minY - margin
            val dark = sy in ink.indices && sx in ink[sy].indices && ink[sy][sx]
            page.setRGB(x, y, if (dark) 0x000000 else 0xFFFFFF)
        }
        return tesseract(page)
    }

    /**
     * Matches the note's words with the doors sent (a full or last name, or a house number and
     * street) and an outcome word, as ParseResult: the door and outcome when matched; "unmatched"
     * with the name when it is no door's; "unreadable" when there is no text.
     */
    fun readNote(text: String, doorsSent: List<JsonObject>): JsonObject {
        val raw = text.trim().replace(Regex("\\s+"), " ")
        val words = raw.lowercase().split(' ').map { it.filter(Char::isLetterOrDigit) }.filter { it.isNotEmpty() }
        if (words.isEmpty()) return obj("error" to "unreadable", "rawText" to raw)
        val phrase = " ${words.joinToString(" ")} "
        val outcomes = listOf(
            "not home" to ("other" to "not_home"), "nothome" to ("other" to "not_home"),
            "supporter" to ("supporter" to null), "opposed" to ("opposed" to null), "undecided" to ("undecided" to null),
            "refused" to ("other" to "refused"), "moved" to ("other" to "moved"), "deceased" to ("other" to "deceased"),
            "inaccessible" to ("other" to "inaccessible"),
        )
        val (outcomeWords, outcome) = outcomes.firstOrNull { " ${it.first} " in phrase } ?: (null to (null to null))
        val rest = words.filterNot { outcomeWords?.split(' ')?.contains(it) == true }
        fun has(word: String?) = !word.isNullOrBlank() && word.lowercase() in rest
        val door = doorsSent.firstOrNull { has(it.str("firstName")) && has(it.str("lastName")) }
            ?: doorsSent.firstOrNull { has(it.str("lastName")) }
            ?: doorsSent.firstOrNull { d ->
                val parts = d.str("address").orEmpty().lowercase().split(' ')
                parts.size > 1 && has(parts[0]) && has(parts[1])
            }
        if (door == null) {
            val name = rest.filter { w -> w.none(Char::isDigit) }
            return obj(
                "error" to "unmatched", "rawText" to raw, "status" to outcome.first,
                "firstName" to name.getOrNull(0)?.replaceFirstChar(Char::uppercase),
                "lastName" to name.getOrNull(1)?.replaceFirstChar(Char::uppercase),
            )
        }
        val named = setOf(door.str("firstName"), door.str("lastName")).filterNotNull().map { it.lowercase() } +
            door.str("address").orEmpty().lowercase().split(' ')
        val note = rest.filterNot { it in named }.joinToString(" ").takeIf { it.isNotBlank() }
        if (outcome.first == null) return obj("error" to "unmatched", "rawText" to raw)
        return obj(
            "householdId" to door.str("id"), "status" to outcome.first,
            "subStatus" to outcome.second, "note" to note, "rawText" to raw,
        )
    }
}
