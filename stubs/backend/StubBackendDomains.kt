/*
 * Part of the stand-in backend (see StubBackend.kt): the state and routes of each domain the app
 * calls beyond sign-in, all computed from the seeded state and the requests.
 */
package stubs.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.time.Year
import kotlin.math.abs
import kotlin.math.sqrt

fun JsonObject.dbl(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.strMap(key: String): Map<String, String>? =
    (this[key] as? JsonObject)?.mapValues { (_, v) -> (v as? JsonPrimitive)?.contentOrNull.orEmpty() }
fun JsonObject.strList(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

private fun norm(s: String?) = s.orEmpty().trim().lowercase().replace(Regex("\\s+"), " ")

/** One voter of the seeded file. */
class Voter(val json: JsonObject) {
    val id = json.str("id")!!
    val firstName = json.str("first_name").orEmpty()
    val lastName = json.str("last_name").orEmpty()
    val address = json.str("residential_address").orEmpty()
    val city = json.str("city").orEmpty()
    val state = json.str("state").orEmpty()
    val zip = json.str("zip").orEmpty()
    val lat = json.dbl("lat") ?: 0.0
    val lng = json.dbl("lng") ?: 0.0
    val phone = json.str("phone")
    val party = json.str("party_affiliation").orEmpty()
    val birthYear = json.str("birth_year")?.toIntOrNull()
    val fullName get() = "$firstName $lastName"

    /** The voter as the app's SafeVoterRecord reads it (whitelisted fields, nearbyId = the voter's id). */
    fun safe(outreach: JsonObject? = null): JsonObject = JsonObject(
        json.filterKeys { it != "id" } + mapOf("nearbyId" to JsonPrimitive(id)) +
            (outreach?.let { mapOf("nearbyOutreach" to it) } ?: emptyMap()),
    )

    fun voted(code: String) = json.str(code) in setOf("Y", "A", "E", "V", "M")
}

/** Turnout segment and vote score of a voter under a campaign's segmentation config, as the app computes them. */
fun segmentOf(voter: Voter, config: JsonObject): Pair<String, Double> {
    val seg = (config["aiContext"] as? JsonObject)?.get("turnoutSegmentation") as? JsonObject
    val primary = seg?.str("electionType") == "primary"
    val generals = listOf("VH2024G", "VH2022G", "VH2020G").count(voter::voted)
    val primaries = listOf("VH2024P", "VH2022P", "VH2020P").count(voter::voted)
    val count = if (primary) primaries else generals
    if (primary && primaries == 0 && generals == 3) return (seg?.str("primaryZeroGeneralRegular") ?: "sometimes-voter") to 0.0
    val key = listOf("zero", "one", "two", "three")[count]
    val buckets = seg?.get(if (primary) "primary" else "general") as? JsonObject
    val default = listOf("rarely-voter", "sometimes-voter", "sometimes-voter", "super-voter")[count]
    val segment = buckets?.str(key) ?: default
    return (if (segment in setOf("rarely-voter", "sometimes-voter")) segment else "super-voter") to count / 3.0
}

class PeopleDomain(private val backend: StubBackend) {

    class Candidate(val voterId: String, val score: Double, val confidence: String, val matchedOn: List<String>)

    class Contact(
        val id: String, val ownerId: String, val campaignId: String, var firstName: String, var lastName: String,
        var phone: String?, var address: String?, var city: String?, var zip: String?, var age: Int?, var ageRange: String?,
        var gender: String?, var category: String, var entryMethod: String?, val createdAt: Long,
    ) {
        var contacted = false
        var contactedDate: String? = null
        var outreachMethod: String? = null
        var contactOutcome: String? = null
        var notes: String? = null
        var volunteerInterest: String? = null
        var followUpDate: String? = null
        var surveyResponses: Map<String, String>? = null
        var matchStatus: String? = null
        var bestVoterId: String? = null
        var candidates: List<Candidate> = emptyList()
        var userConfirmed: Boolean? = null
    }

    val voters = mutableListOf<Voter>()
    val contacts = mutableListOf<Contact>()
    /** campaign id → voter id → that voter's latest nearby outreach record. */
    val outreach = mutableMapOf<String, MutableMap<String, JsonObject>>()

    fun voter(id: String?) = voters.firstOrNull { it.id == id }

    fun reset(seed: JsonObject) {
        voters.clear(); contacts.clear(); outreach.clear()
        seed.getValue("voters").jsonArray.forEach { voters += Voter(it.jsonObject) }
        seed["contacts"]?.jsonArray?.map { it.jsonObject }?.forEach { c ->
            val contact = Contact(
                c.str("id")!!, c.str("ownerId")!!, c.str("campaignId")!!, c.str("firstName")!!, c.str("lastName")!!,
                c.str("phone"), c.str("address"), c.str("city"), c.str("zip"), c.int("age"), null, null,
                c.str("category")!!, c.str("entryMethod"), c.long("createdAt") ?: 0L,
            )
            (c["action"] as? JsonObject)?.let { applyAction(contact, it) }
            (c["match"] as? JsonObject)?.let { m ->
                contact.matchStatus = m.str("status"); contact.bestVoterId = m.str("voterId")
                contact.bestVoterId?.let { contact.candidates = listOf(Candidate(it, 1.0, "high", listOf("name", "address"))) }
                contact.userConfirmed = contact.matchStatus == "confirmed"
            }
            contacts += contact
        }
    }

    private fun applyAction(c: Contact, body: JsonObject) {
        body.bool("contacted")?.let { c.contacted = it; if (it && c.contactedDate == null) c.contactedDate = backend.now() }
        if ("outreachMethod" in body) c.outreachMethod = body.str("outreachMethod")
        if ("contactOutcome" in body) c.contactOutcome = body.str("contactOutcome")
        if ("notes" in body) c.notes = body.str("notes")
        if ("volunteerInterest" in body) c.volunteerInterest = body.str("volunteerInterest")
        if ("followUpDate" in body) c.followUpDate = body.str("followUpDate")
        if ("surveyResponses" in body) c.surveyResponses = body.strMap("surveyResponses")
    }

    fun personJson(c: Contact) = obj(
        "id" to c.id, "firstName" to c.firstName, "lastName" to c.lastName, "phone" to c.phone, "address" to c.address,
        "city" to c.city, "zip" to c.zip, "age" to c.age, "ageRange" to c.ageRange, "gender" to c.gender,
        "category" to c.category, "createdAt" to c.createdAt, "entryMethod" to c.entryMethod,
    )

    fun matchJson(c: Contact, config: JsonObject): JsonObject {
        val best = voter(c.bestVoterId)
        val segment = best?.let { segmentOf(it, config) }
        return obj(
            "personEntry" to personJson(c),
            "status" to (c.matchStatus ?: "pending"),
            "bestMatch" to best?.safe(),
            "candidates" to c.candidates.mapNotNull { cand ->
                voter(cand.voterId)?.let { v ->
                    obj("voterRecord" to v.safe(), "score" to cand.score, "confidenceLevel" to cand.confidence, "matchedOn" to cand.matchedOn)
                }
            },
            "voteScore" to segment?.second,
            "segment" to segment?.first,
            "userConfirmed" to c.userConfirmed,
        )
    }

    fun contactsOf(userId: String, campaignId: String) = contacts.filter { it.ownerId == userId && it.campaignId == campaignId }

    private fun Call.ownContact(): Contact {
        val user = with(backend) { user() }
        val campaign = with(backend) { campaign() }
        return contacts.firstOrNull { it.id == pathParams[0] && it.ownerId == user.id && it.campaignId == campaign.id }
            ?: throw HttpError(404, "Contact not found")
    }

    /** Ranks the campaign state's voters against a person: names first, then address, ZIP and age. */
    fun candidatesFor(p: JsonObject, state: String): List<Candidate> = voters.filter { it.state.equals(state, ignoreCase = true) }
        .mapNotNull { v ->
            val matched = mutableListOf<String>()
            var score = 0.0
            val last = norm(p.str("lastName")) == norm(v.lastName)
            val first = norm(p.str("firstName")) == norm(v.firstName)
            if (!last) return@mapNotNull null
            score += 0.35
            if (first) { score += 0.25; matched += "name" } else matched += "last name"
            val address = p.str("address")?.takeIf { it.isNotBlank() }
            if (address != null && norm(v.address).startsWith(norm(address).substringBefore(","))) { score += 0.2; matched += "address" }
            if (!p.str("zip").isNullOrBlank() && p.str("zip") == v.zip) { score += 0.1; matched += "zip" }
            val age = p.int("age")
            if (age != null && v.birthYear != null && abs(Year.now().value - v.birthYear - age) <= 3) { score += 0.1; matched += "age" }
            val confidence = when {
                score >= 0.85 -> "high"
                score >= 0.65 -> "medium"
                score >= 0.45 -> "low"
                else -> "very-low"
            }
            Candidate(v.id, score, confidence, matched)
        }
        .sortedByDescending { it.score }
        .take(3)

    /** A person's match from their ranked candidates: confirmed when the best stands clear, else ambiguous or unmatched. */
    fun statusOf(candidates: List<Candidate>): String {
        val best = candidates.firstOrNull() ?: return "unmatched"
        val second = candidates.getOrNull(1)
        return if (best.score >= 0.75 && (second == null || best.score - second.score >= 0.15)) "confirmed" else "ambiguous"
    }

    fun register() = with(backend) {
        get("/api/contacts") { c ->
            val user = c.user()
            val campaign = c.campaign()
            val mine = contactsOf(user.id, campaign.id)
            obj(
                "personEntries" to mine.map(::personJson),
                "matchResults" to mine.map { matchJson(it, campaign.config) },
                "actionPlanState" to mine.map { contact ->
                    obj(
                        "matchResult" to matchJson(contact, campaign.config),
                        "contacted" to contact.contacted, "contactedDate" to contact.contactedDate,
                        "outreachMethod" to contact.outreachMethod, "contactOutcome" to contact.contactOutcome,
                        "followUpDate" to contact.followUpDate, "notes" to contact.notes,
                        "volunteerInterest" to contact.volunteerInterest, "surveyResponses" to contact.surveyResponses,
                    )
                },
            )
        }
        post("/api/contacts") { c ->
            val user = c.user()
            val campaign = c.campaign()
            val b = c.body
            if (b.str("firstName").isNullOrBlank() && b.str("lastName").isNullOrBlank()) throw HttpError(400, "A name is required")
            val contact = Contact(
                newId("ct"), user.id, campaign.id, b.str("firstName").orEmpty(), b.str("lastName").orEmpty(), b.str("phone"),
                b.str("address"), b.str("city"), b.str("zip"), b.int("age"), b.str("ageRange"), b.str("gender"),
                b.str("category") ?: "who-did-we-miss", b.str("entryMethod"), System.currentTimeMillis() / 1000,
            )
            b.str("contactOutcome")?.let { contact.contactOutcome = it; contact.contacted = true; contact.contactedDate = now() }
            b.str("volunteerInterest")?.let { contact.volunteerInterest = it }
            contacts += contact
            obj("id" to contact.id, "success" to true)
        }
        delete("/api/contacts") { c ->
            val user = c.user()
            val id = c.query["contactId"] ?: throw HttpError(400, "contactId is required")
            if (!contacts.removeIf { it.id == id && it.ownerId == user.id }) throw HttpError(404, "Contact not found")
            null
        }
        put("/api/contacts/{id}/action") { c ->
            applyAction(c.ownContact(), c.body)
            null
        }
        put("/api/contacts/{id}/match") { c ->
            val contact = c.ownContact()
            when (c.requireString("status")) {
                "confirmed" -> {
                    val index = c.body.int("selectedIndex") ?: 0
                    val chosen = contact.candidates.getOrNull(index) ?: throw HttpError(400, "No candidate $index")
                    contact.bestVoterId = chosen.voterId
                    contact.matchStatus = "confirmed"
                    contact.userConfirmed = true
                }
                "unmatched" -> {
                    contact.bestVoterId = null
                    contact.matchStatus = "unmatched"
                    contact.userConfirmed = false
                }
                else -> throw HttpError(400, "Unknown status")
            }
            null
        }
        post("/api/match") { c ->
            val user = c.user()
            val campaign = c.campaign()
            val started = System.currentTimeMillis()
            val state = c.requireString("state")
            val people = c.body["people"]?.jsonArray?.map { it.jsonObject }.orEmpty()
            val results = people.map { p ->
                val candidates = candidatesFor(p, state)
                val best = candidates.firstOrNull()
                val status = statusOf(candidates)
                val contact = contacts.firstOrNull { it.id == p.str("id") && it.ownerId == user.id && it.campaignId == campaign.id }
                    ?: Contact(p.str("id").orEmpty(), user.id, campaign.id, p.str("firstName").orEmpty(), p.str("lastName").orEmpty(),
                        p.str("phone"), p.str("address"), p.str("city"), p.str("zip"), p.int("age"), null, null,
                        p.str("category") ?: "who-did-we-miss", null, 0L)
                contact.matchStatus = status
                contact.candidates = candidates
                contact.bestVoterId = best?.voterId?.takeIf { status != "unmatched" }
                contact.userConfirmed = null
                matchJson(contact, campaign.config)
            }
            obj("results" to results, "processingTimeMs" to (System.currentTimeMillis() - started), "processedCount" to results.size, "chunkCount" to 1)
        }
        post("/api/nearby") { c ->
            c.user()
            val campaign = c.campaign()
            val b = c.body
            val state = c.requireString("state")
            val inState = voters.filter { it.state.equals(state, ignoreCase = true) }
            val zip = b.str("zip")?.takeIf { it.isNotBlank() }
            val address = b.str("address")?.takeIf { it.isNotBlank() }
            val centre: Pair<Double, Double> = when {
                zip != null -> inState.filter { it.zip == zip }.takeIf { it.isNotEmpty() }
                    ?.let { vs -> vs.map { it.lat }.average() to vs.map { it.lng }.average() }
                    ?: throw HttpError(404, "No voters in ZIP $zip")
                address != null -> inState.firstOrNull { norm(address).startsWith(norm(it.address)) || norm(it.address).startsWith(norm(address)) }
                    ?.let { it.lat to it.lng } ?: throw HttpError(404, "Address not found")
                else -> throw HttpError(400, "An address or ZIP is required")
            }
            fun distance(v: Voter) = sqrt((v.lat - centre.first).let { it * it } + (v.lng - centre.second).let { it * it })
            val radius = b.dbl("radiusDegrees") ?: 1.0
            val sorted = inState.sortedBy(::distance)
            val within = sorted.filter { distance(it) <= radius }
            val offset = b.int("offset") ?: 0
            val limit = b.int("limit") ?: 50
            val page = within.drop(offset).take(limit)
            val records = outreach[campaign.id].orEmpty()
            obj(
                "voters" to page.map { it.safe(records[it.id]) },
                "total" to within.size,
                "hasMore" to (offset + page.size < sorted.count { distance(it) <= 1.0 }),
                "address" to address, "zip" to zip,
                "centerLat" to centre.first, "centerLng" to centre.second,
            )
        }
        post("/api/nearby/outreach") { c ->
            val user = c.user()
            val campaign = c.campaign()
            val b = c.body
            val voterId = c.requireString("nearbyId")
            voter(voterId) ?: throw HttpError(404, "Unknown voter")
            val updatedAt = b.long("clientUpdatedAt") ?: System.currentTimeMillis()
            val records = outreach.getOrPut(campaign.id) { mutableMapOf() }
            val existing = records[voterId]
            if (existing != null && (existing.long("updatedAtEpochMs") ?: 0L) > updatedAt) {
                return@post obj("success" to true, "outreach" to existing, "applied" to false, "stale" to true)
            }
            val record = obj(
                "nearbyId" to voterId, "contacted" to (b.bool("contacted") ?: true), "outreachMethod" to b.str("outreachMethod"),
                "contactOutcome" to b.str("contactOutcome"), "notes" to b.str("notes"), "volunteerInterest" to b.str("volunteerInterest"),
                "surveyResponses" to (b.strMap("surveyResponses") ?: emptyMap()), "followUpDate" to b.str("followUpDate"),
                "surveyVersion" to (b.str("surveyVersion") ?: "Survey v1"), "updatedAtEpochMs" to updatedAt,
            )
            records[voterId] = record
            // A contact the outreach names becomes that voter's confirmed match.
            b.str("contactId")?.let { id ->
                contacts.firstOrNull { it.id == id && it.ownerId == user.id && it.campaignId == campaign.id && it.matchStatus != "confirmed" }?.let {
                    it.matchStatus = "confirmed"; it.bestVoterId = voterId; it.userConfirmed = true
                    it.candidates = listOf(Candidate(voterId, 1.0, "high", listOf("nearby")))
                }
            }
            obj("success" to true, "outreach" to record, "applied" to true)
        }
        get("/api/nearby/outreach") { c ->
            c.user()
            val campaign = c.campaign()
            val ids = c.query["ids"].orEmpty().split(',').filter { it.isNotBlank() }
            val records = outreach[campaign.id].orEmpty()
            obj("outreach" to ids.mapNotNull { records[it] })
        }
    }
}

