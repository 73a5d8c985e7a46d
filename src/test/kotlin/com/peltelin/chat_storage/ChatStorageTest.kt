/*
 * Drives the chat_storage plugin only through ExampleHost's method channel, as a host app would.
 * It saves messages into two sessions, then reads session summaries, paged messages and recent
 * messages. It deletes messages by id and by session and clears the store, checking each JSON
 * string or map reply. Every test attaches all plugins before it runs and detaches them
 * afterwards.
 */
package com.peltelin.chat_storage

import com.peltelin.example.ExampleHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatStorageTest {
    private val host = ExampleHost(out = {})

    @Before
    fun attach() = host.attachAll()

    @After
    fun detach() = host.detachAll()

    /**
     * Every call targets the chat_storage channel. A reply exposes value on success and code on
     * failure.
     */
    private fun call(method: String, args: Map<String, Any?> = emptyMap()) = host.call("chat_storage", method, args)

    /**
     * Returns the new row's id, which the reply map carries as a Long. deleteMessages below is
     * handed it back as an Int.
     */
    private fun save(session: String, text: String) =
        (call("saveMessage", mapOf("sessionId" to session, "message" to text, "sender" to "user")).value as Map<*, *>)["id"] as Long

    @Test
    fun chatHistoryThroughTheChannel() {
        val first = save("a", "one")
        save("a", "two")
        save("b", "three")

        val sessions = JSONArray(call("getSessions").value as String)
        // One entry a session, with its last message, though both of a's were saved in the same second
        assertEquals(listOf("a" to "two", "b" to "three"), (0 until sessions.length())
            .map { sessions.getJSONObject(it).let { s -> s.getString("sessionId") to s.getString("lastMessage") } }.sortedBy { it.first })

        // Page 1 lists newest first, so with two messages in session a its first entry is "two".
        val page = JSONObject(call("getMessages", mapOf("sessionId" to "a", "page" to 1, "pageSize" to 20)).value as String)
        assertEquals(2, page.getInt("totalCount"))
        assertEquals("two", page.getJSONArray("messages").getJSONObject(0).getString("message"))

        val recent = call("getRecentMessages", mapOf("sessionId" to "a", "limit" to 1)).value as List<*>
        assertEquals("two", (recent.single() as Map<*, *>)["message"])

        // Deleting the first id leaves one message in a. Deleting session b removes its only
        // message, and with it b's entry in getSessions.
        call("deleteMessages", mapOf("messageIds" to listOf(first.toInt())))
        assertEquals(1, JSONObject(call("getMessages", mapOf("sessionId" to "a")).value as String).getInt("totalCount"))
        call("deleteMessages", mapOf("sessionId" to "b"))
        assertEquals(1, JSONArray(call("getSessions").value as String).length())

        assertEquals(mapOf("success" to true), call("clearDatabase").value)
        assertEquals("[]", call("getSessions").value)
    }

    @Test
    fun readingPagesKeepsTheHistoryAndDeleteNeedsAnArgument() {
        (1..5).forEach { save("a", "m$it") }
        // Five messages with pageSize 2 give pages m5,m4 then m3,m2 then m1, so totalPages is 3
        // because 5 / 2 rounds up. Reading pages removes nothing: totalCount on page 3 is still 5.
        fun page(n: Int) = JSONObject(call("getMessages", mapOf("sessionId" to "a", "page" to n, "pageSize" to 2)).value as String)
        val messages = { p: JSONObject -> (0 until p.getJSONArray("messages").length()).map { p.getJSONArray("messages").getJSONObject(it).getString("message") } }
        assertEquals(listOf("m5", "m4"), messages(page(1)))
        assertEquals(listOf("m3", "m2"), messages(page(2)))
        assertEquals(5, page(3).getInt("totalCount"))
        assertEquals(3, page(3).getInt("totalPages"))

        // With neither messageIds nor sessionId, deleteMessages fails with code INVALID_ARGS.
        assertEquals("INVALID_ARGS", call("deleteMessages").code)
    }
}
