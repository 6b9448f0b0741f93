/*
 * Part of the stand-in backend (see StubBackend.kt): the AI coach. The AI model behind the real
 * backend can't be had here, so this coach is plain: the quick actions that name a tool run it on
 * the user's contacts in the stand-in and answer from its result; "__INIT__" gets a greeting with
 * the user's name; anything else gets a reply that quotes it. Replies stream word by word as
 * server-sent events, and both sides are kept as the user's history in that campaign.
 */
package stubs.backend

import kotlinx.serialization.json.JsonObject

class ChatDomain(private val backend: StubBackend) {

    /** (user id, campaign id) → their messages, oldest first. */
    val history = mutableMapOf<Pair<String, String>, MutableList<JsonObject>>()
    /** The pause between streamed words. */
    @Volatile var chunkDelayMs = 40L

    fun reset() {
        history.clear()
        chunkDelayMs = 40L
    }

    private fun message(role: String, content: String, toolResults: List<JsonObject> = emptyList()) = obj(
        "id" to backend.newId("msg"), "role" to role, "content" to content, "createdAt" to backend.now(),
        "toolResults" to toolResults,
    )

    /** The tool result (if the message asks for one) and the reply text. */
    private fun answer(user: StubBackend.User, campaign: StubBackend.Campaign, text: String): Pair<JsonObject?, String> {
        val mine = backend.people.contacts.filter { it.ownerId == user.id && it.campaignId == campaign.id }
        return when (text) {
            "__INIT__" -> null to "Hi ${user.name.substringBefore(' ')}! I'm your coach for ${campaign.name}. " +
                "Ask me who to call next, how you're doing, or for help with a script."
            "Show my progress" -> {
                val result = obj(
                    "total" to mine.size, "contacted" to mine.count { it.contacted },
                    "supporters" to mine.count { it.contactOutcome == "supporter" },
                )
                tool("get_contacts_summary", result) to "You have ${mine.size} contacts: ${mine.count { it.contacted }} " +
                    "contacted and ${mine.count { it.contactOutcome == "supporter" }} supporters so far."
            }
            "Who should I call next?" -> {
                val next = mine.firstOrNull { !it.contacted }
                val result = next?.let { obj("contactId" to it.id, "name" to "${it.firstName} ${it.lastName}", "phone" to it.phone) } ?: obj()
                tool("get_next_contact", result) to (next?.let { "Call ${it.firstName} ${it.lastName} next." }
                    ?: "Everyone on your list has been contacted. Nice work!")
            }
            else -> null to "You said: \"$text\". I'm a simple stand-in coach: try a quick action for answers from your data."
        }
    }

    private fun tool(name: String, result: JsonObject) = obj("id" to backend.newId("tool"), "name" to name, "result" to result)

    fun register() = with(backend) {
        get("/api/ai/history") { c ->
            obj("messages" to history[c.user().id to c.campaign().id].orEmpty())
        }
        stream("POST", "/api/ai/chat") { c ->
            val (key, answered) = locked {
                val user = c.user()
                val campaign = c.campaign()
                val text = c.requireString("message")
                // The greeting request is hidden: only the coach's side of it is kept.
                if (text != "__INIT__") history.getOrPut(user.id to campaign.id) { mutableListOf() } += message("user", text)
                (user.id to campaign.id) to answer(user, campaign, text)
            }
            val (toolResult, reply) = answered
            Stream { out ->
                fun send(payload: String) {
                    out.write("data: $payload\n\n".toByteArray()); out.flush()
                }
                toolResult?.let { send(JsonObject(it + obj("type" to "tool_result")).toString()) }
                reply.split(' ').forEachIndexed { i, word ->
                    Thread.sleep(chunkDelayMs)
                    send(obj("type" to "text", "text" to (if (i == 0) word else " $word")).toString())
                }
                send("[DONE]")
                locked { history.getOrPut(key) { mutableListOf() } += message("assistant", reply, listOfNotNull(toolResult)) }
            }
        }
    }
}
