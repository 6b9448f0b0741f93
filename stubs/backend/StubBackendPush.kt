/*
 * Part of the stand-in backend (see StubBackend.kt): push subscriptions. It keeps each user's
 * device tokens; sending pushes is Firebase's part, which can't be had here.
 */
package stubs.backend

class PushDomain(private val backend: StubBackend) {

    /** User id → their subscribed device tokens. */
    val tokens = mutableMapOf<String, MutableSet<String>>()

    fun reset() = tokens.clear()

    fun register() = with(backend) {
        post("/api/push/subscribe") { c ->
            tokens.getOrPut(c.user().id) { mutableSetOf() } += c.requireString("deviceToken")
            null
        }
        post("/api/push/unsubscribe") { c ->
            tokens[c.user().id]?.remove(c.requireString("deviceToken"))
            null
        }
    }
}
