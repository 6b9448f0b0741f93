/*
 * Part of the stand-in backend (see StubBackend.kt): team messaging. Each campaign's channels
 * (team, broadcast, direct) keep their members and messages; a message is unread for a member
 * until they mark the channel read, and pages of messages run back from a cursor (the createdAt of
 * the oldest message the app has).
 */
package stubs.backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.time.Instant

class MessagingDomain(private val backend: StubBackend) {

    class Message(val id: String, val senderId: String, val content: String, val messageType: String, val createdAt: Instant)

    class Channel(
        val id: String, val campaignId: String, val name: String?, val channelType: String, val description: String?,
        val createdBy: String, val members: MutableList<String>, val createdAt: Instant,
    ) {
        val messages = mutableListOf<Message>()
        /** user id → when they last read the channel. */
        val lastRead = mutableMapOf<String, Instant>()
    }

    val channels = mutableListOf<Channel>()

    fun reset(seed: JsonObject) {
        channels.clear()
        seed["channels"]?.jsonArray?.map { it.jsonObject }?.forEach { c ->
            val messages = c.getValue("messages").jsonArray.map { it.jsonObject }
            val channel = Channel(
                c.str("id")!!, c.str("campaignId")!!, c.str("name"), c.str("channelType")!!, c.str("description"),
                c.str("createdBy")!!, c.strList("members").toMutableList(),
                messages.minOfOrNull { Instant.parse(it.str("createdAt")) } ?: Instant.now(),
            )
            messages.forEachIndexed { i, m ->
                channel.messages += Message("${channel.id}-$i", m.str("senderId")!!, m.str("content")!!, m.str("messageType")!!, Instant.parse(m.str("createdAt")))
            }
            channels += channel
        }
    }

    private fun Message.json(channelId: String) = obj(
        "id" to id, "channelId" to channelId, "senderId" to senderId, "content" to content, "messageType" to messageType,
        "parentId" to null, "isEdited" to false, "isDeleted" to false, "createdAt" to createdAt.toString(),
        "updatedAt" to createdAt.toString(), "senderName" to backend.userById(senderId).name,
    )

    /** The channel as its member [userId] sees it: their unread count, and the other members first. */
    private fun Channel.json(userId: String): JsonObject {
        val last = messages.maxByOrNull { it.createdAt }
        val read = lastRead[userId]
        return obj(
            "id" to id, "campaignId" to campaignId, "name" to name, "channelType" to channelType, "description" to description,
            "createdBy" to createdBy, "isArchived" to false, "createdAt" to createdAt.toString(),
            "updatedAt" to (last?.createdAt ?: createdAt).toString(),
            "unreadCount" to messages.count { it.senderId != userId && (read == null || it.createdAt > read) },
            "memberCount" to members.size, "muted" to false,
            "lastMessage" to last?.let {
                obj("id" to it.id, "content" to it.content, "senderId" to it.senderId, "senderName" to backend.userById(it.senderId).name, "createdAt" to it.createdAt.toString())
            },
            "members" to members.sortedBy { it == userId }.map { m ->
                val user = backend.userById(m)
                obj(
                    "id" to "$id:$m", "channelId" to id, "userId" to m, "role" to if (m == createdBy) "owner" else "member",
                    "lastReadAt" to lastRead[m]?.toString(), "muted" to false, "joinedAt" to createdAt.toString(),
                    "userName" to user.name, "userEmail" to user.email,
                )
            },
        )
    }

    private fun Call.channel(): Pair<StubBackend.User, Channel> {
        val user = with(backend) { user() }
        val campaign = with(backend) { campaign() }
        val channel = channels.firstOrNull { it.id == pathParams[0] && it.campaignId == campaign.id && user.id in it.members }
            ?: throw HttpError(404, "Unknown channel")
        return user to channel
    }

    private fun newChannel(campaignId: String, name: String?, type: String, description: String?, createdBy: String, members: List<String>) =
        Channel(backend.newId("ch"), campaignId, name, type, description, createdBy, members.distinct().toMutableList(), Instant.now())
            .also { channels += it }

    fun register() = with(backend) {
        get("/api/messaging/channels") { c ->
            val user = c.user()
            val campaign = c.campaign()
            obj("channels" to channels.filter { it.campaignId == campaign.id && user.id in it.members }.map { it.json(user.id) })
        }
        get("/api/messaging/channels/{id}") { c ->
            val (user, channel) = c.channel()
            obj("channel" to channel.json(user.id))
        }
        get("/api/messaging/channels/{id}/messages") { c ->
            val (_, channel) = c.channel()
            val limit = c.query["limit"]?.toIntOrNull() ?: 50
            val cursor = c.query["cursor"]?.let(Instant::parse)
            val before = channel.messages.sortedBy { it.createdAt }.filter { cursor == null || it.createdAt < cursor }
            obj("messages" to before.takeLast(limit).map { it.json(channel.id) }, "hasMore" to (before.size > limit))
        }
        put("/api/messaging/channels/{id}/read") { c ->
            val (user, channel) = c.channel()
            channel.lastRead[user.id] = Instant.now()
            null
        }
        post("/api/messaging/channels/{id}/messages") { c ->
            val (user, channel) = c.channel()
            val content = c.requireString("content").trim()
            val message = Message(newId("msg"), user.id, content, "text", Instant.now())
            channel.messages += message
            obj("message" to message.json(channel.id))
        }
        post("/api/messaging/channels") { c ->
            val user = c.user()
            val campaign = c.campaign()
            val memberIds = c.body.strList("memberIds")
            if (memberIds.any { id -> memberships.none { it.userId == id && it.campaignId == campaign.id } }) {
                throw HttpError(400, "Every member must be on this campaign")
            }
            val channel = newChannel(campaign.id, c.requireString("name").trim(), "team", c.string("description"), user.id, listOf(user.id) + memberIds)
            obj("channelId" to channel.id)
        }
        post("/api/messaging/dm") { c ->
            val user = c.user()
            val campaign = c.campaign()
            val other = c.requireString("userId")
            if (memberships.none { it.userId == other && it.campaignId == campaign.id }) throw HttpError(404, "No such teammate")
            val pair = setOf(user.id, other)
            val channel = channels.firstOrNull { it.campaignId == campaign.id && it.channelType == "direct" && it.members.toSet() == pair }
                ?: newChannel(campaign.id, null, "direct", null, user.id, pair.toList())
            obj("channelId" to channel.id)
        }
        get("/api/messaging/teammates") { c ->
            val user = c.user()
            val campaign = c.campaign()
            obj("teammates" to memberships.filter { it.campaignId == campaign.id && it.userId != user.id }.map { m ->
                val mate = userById(m.userId)
                obj("userId" to mate.id, "name" to mate.name, "email" to mate.email, "role" to m.role)
            })
        }
    }
}
