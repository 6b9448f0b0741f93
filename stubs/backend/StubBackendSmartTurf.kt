/*
 * Part of the stand-in backend (see StubBackend.kt): Smart Turf walks. Each seeded event holds a
 * list of voters; a volunteer who checks in with their position is assigned the event's
 * unassigned doors nearest them (whole addresses, up to the event's cluster size), knocks are
 * stored once per idempotency key, and each session's live updates are sent as server-sent events
 * when its assignment changes (addDoors and reassign, which a test calls in-process).
 */
package stubs.backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Keeps all walk state in four in-memory collections, which reset clears before refilling events
 * from the seed's smartTurfEvents. Free doors are never stored but worked out on each call as the
 * event's voters less those held by its active sessions and those with an outcome, so a session
 * marked reassigned gives its doors back without its own list changing. Knocks write the outcomes
 * that sessionJson reads back as door statuses. addDoors and reassign run inside backend.locked,
 * and the stream wraps only its session lookup in locked before it polls that session's queue.
 */
class SmartTurfDomain(private val backend: StubBackend) {

    class Event(val json: JsonObject) {
        val id = json.str("id")!!
        val campaignId = json.str("campaignId")!!
        val clusterSize = json.int("clusterSize") ?: 6
        val voterIds = json.strList("voterIds")
    }

    class Session(val id: String, val eventId: String, val userId: String, val clusterId: String, val voterIds: MutableList<String>) {
        var status = "active"
        var clusterVersion = 1
        /** Live updates waiting for the session's stream. */
        val updates = LinkedBlockingQueue<JsonObject>()
    }

    class Outcome(val status: String, val supportLevel: String?)

    val events = mutableListOf<Event>()
    val walks = mutableMapOf<String, Session>()
    /** event id → voter id → the latest outcome. */
    val outcomes = mutableMapOf<String, MutableMap<String, Outcome>>()
    /** Idempotency key → the knock's id. */
    private val applied = mutableMapOf<String, String>()

    fun reset(seed: JsonObject) {
        events.clear(); walks.clear(); outcomes.clear(); applied.clear()
        seed["smartTurfEvents"]?.jsonArray?.forEach { events += Event(it.jsonObject) }
    }

    private fun activeSessions(eventId: String) = walks.values.filter { it.eventId == eventId && it.status == "active" }

    private fun unassigned(event: Event): List<String> {
        val taken = activeSessions(event.id).flatMap { it.voterIds }.toSet()
        return event.voterIds.filter { it !in taken && outcomes[event.id]?.get(it) == null }
    }

    private fun clusters(doors: Int, size: Int) = (doors + size - 1) / size

    private fun voterJson(eventId: String, v: Voter): JsonObject {
        val outcome = outcomes[eventId]?.get(v.id)
        val houseNum = v.address.substringBefore(' ').toIntOrNull()
        return obj(
            "voterId" to v.id, "lat" to v.lat, "lng" to v.lng, "address" to v.address, "name" to v.fullName,
            "party" to v.party, "status" to (outcome?.status ?: "pending"), "supportLevel" to outcome?.supportLevel,
            "houseNum" to houseNum, "street" to v.address.substringAfter(' '),
            "side" to houseNum?.let { if (it % 2 == 0) "even" else "odd" },
        )
    }

    /** The session's doors, grouped by address into stops in the order they were assigned. */
    fun sessionJson(s: Session, extra: Map<String, Any?> = emptyMap()): JsonObject {
        val voters = s.voterIds.mapNotNull { backend.people.voter(it) }
        val stops = voters.groupBy { it.address }.map { (address, atAddress) ->
            val json = atAddress.map { voterJson(s.eventId, it) }
            obj(
                "stopId" to "${s.eventId}:$address", "lat" to atAddress[0].lat, "lng" to atAddress[0].lng,
                "label" to address, "locationType" to "residential", "doorCount" to atAddress.size,
                "completedCount" to json.count { it.str("status") != "pending" }, "voters" to json,
            )
        }
        val all = voters.map { voterJson(s.eventId, it) }
        return JsonObject(
            obj(
                "sessionId" to s.id, "eventId" to s.eventId, "status" to s.status, "clusterId" to s.clusterId,
                "clusterVersion" to s.clusterVersion, "assignedVoters" to all, "assignedStops" to stops,
                "completedCount" to all.count { it.str("status") != "pending" }, "doorCount" to all.size,
            ) + extra.mapValues { json(it.value) },
        )
    }

    private fun Call.session(): Session {
        val user = with(backend) { user() }
        val id = pathParams.firstOrNull() ?: string("sessionId")
        return walks[id]?.takeIf { it.userId == user.id } ?: throw HttpError(404, "Unknown session")
    }

    /** Gives the session these doors of its event and tells its stream. */
    fun addDoors(sessionId: String, voterIds: List<String>) = backend.locked {
        val s = walks.getValue(sessionId)
        s.voterIds += voterIds.filter { it !in s.voterIds }
        s.clusterVersion++
        s.updates += obj("type" to "doors_added", "voterIds" to voterIds, "sourceClusterIds" to emptyList<String>())
    }

    /** Ends the session, its doors going back to the event, and tells its stream why. */
    fun reassign(sessionId: String, reason: String) = backend.locked {
        val s = walks.getValue(sessionId)
        s.status = "reassigned"
        s.updates += obj("type" to "reassigned", "reason" to reason)
    }

    fun register() = with(backend) {
        get("/api/smart-turf/available-events") { c ->
            val user = c.user()
            val campaign = c.campaign()
            obj("events" to events.filter { it.campaignId == campaign.id }.map { e ->
                val mine = activeSessions(e.id).firstOrNull { it.userId == user.id }
                val free = unassigned(e).size
                JsonObject(
                    e.json.filterKeys { it !in setOf("campaignId", "clusterSize", "voterIds") } + obj(
                        "totalClusters" to clusters(e.voterIds.size, e.clusterSize),
                        "availableClusters" to clusters(free, e.clusterSize),
                        "totalDoors" to e.voterIds.size, "availableDoors" to free,
                        "activeSession" to mine?.let { s ->
                            obj("status" to s.status, "completedCount" to s.voterIds.count { outcomes[e.id]?.get(it) != null })
                        },
                    ),
                )
            })
        }
        post("/api/smart-turf/checkin") { c ->
            val user = c.user()
            val campaign = c.campaign()
            val event = events.firstOrNull { it.id == c.requireString("eventId") && it.campaignId == campaign.id }
                ?: throw HttpError(404, "Unknown event")
            activeSessions(event.id).firstOrNull { it.userId == user.id }?.let {
                return@post sessionJson(it, mapOf("clusterIndex" to 0, "alreadyCheckedIn" to true))
            }
            val lat = c.body.dbl("lat") ?: throw HttpError(400, "Your location is needed to check in")
            val lng = c.body.dbl("lng") ?: throw HttpError(400, "Your location is needed to check in")
            // Whole addresses, nearest first, until the cluster is full.
            val byAddress = unassigned(event).mapNotNull { people.voter(it) }.groupBy { it.address }.values
                .sortedBy { canvass.metres(lat, lng, it[0].lat, it[0].lng) }
            if (byAddress.isEmpty()) throw HttpError(409, "Every door of this event is taken")
            val cluster = mutableListOf<String>()
            for (atAddress in byAddress) {
                if (cluster.size >= event.clusterSize) break
                cluster += atAddress.map { it.id }
            }
            val session = Session(newId("sts"), event.id, user.id, newId("cluster"), cluster)
            walks[session.id] = session
            sessionJson(session, mapOf("clusterIndex" to walks.values.count { it.eventId == event.id } - 1))
        }
        get("/api/smart-turf/session/{id}") { c -> sessionJson(c.session()) }
        post("/api/smart-turf/keep-alive") { c ->
            // Nothing here ends an idle session, so a keep-alive only has to name a live one.
            c.session()
            null
        }
        post("/api/smart-turf/knock") { c ->
            c.user()
            val event = events.firstOrNull { it.id == c.requireString("eventId") } ?: throw HttpError(404, "Unknown event")
            val voterId = c.requireString("voterId")
            if (voterId !in event.voterIds) throw HttpError(404, "That voter is not on this event's list")
            val key = c.requireString("idempotencyKey")
            applied[key]?.let { return@post obj("id" to it, "created" to false) }
            outcomes.getOrPut(event.id) { mutableMapOf() }[voterId] = Outcome(c.requireString("outcome"), c.string("supportLevel"))
            val id = newId("knock").also { applied[key] = it }
            obj("id" to id, "created" to true)
        }
        stream("GET", "/api/smart-turf/session/{id}/events") { c ->
            val session = locked { c.session() }
            Stream { out ->
                fun send(line: String) {
                    out.write("$line\n\n".toByteArray()); out.flush()
                }
                send("data: " + obj("type" to "connected"))
                while (true) {
                    // A comment every 15 s keeps the line open and finds a client that has gone.
                    val update = session.updates.poll(15, TimeUnit.SECONDS)
                    if (update == null) { send(": keep-alive"); continue }
                    send("data: $update")
                    if (update.str("type") == "reassigned") break
                }
            }
        }
    }
}
