/*
 * Stores and reads chat messages in the messages table through a single ChatDatabaseHelper,
 * turning rows into JSON objects or maps for callers. Each public method that touches the database
 * opens it itself, catches any exception and logs it. It then returns a fallback (-1, false, an
 * empty list or array, or an error object); trimMessages returns nothing. Messages are ordered by
 * their autoincrement id rather than their timestamp text, except when the session list is sorted
 * by last timestamp. Readers close their cursors before returning, and cursorToJsonArray closes
 * the cursor it is given.
 */
package com.peltelin.chat_storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class ChatStorageHelper(context: Context) {
    /**
     * SQLiteOpenHelper opens the database lazily on the first readableDatabase or writableDatabase
     * access, so creating this class does no disk work.
     */
    private val dbHelper = ChatDatabaseHelper(context)
    private val TAG = "ChatStorageHelper"

    // 保存消息
    fun saveMessage(sessionId: String, message: String, sender: String, metadata: String? = null): Long {
        try {
            val db = dbHelper.writableDatabase
            // The timestamp is local time with second resolution, so messages saved in the same
            // second share a value. Its fixed-width, year-first pattern makes text order match
            // time order, which the session list's ORDER BY relies on.
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

            // 创建内容值
            val values = ContentValues().apply {
                put(ChatDatabaseHelper.COLUMN_SESSION_ID, sessionId)
                put(ChatDatabaseHelper.COLUMN_MESSAGE, message)
                put(ChatDatabaseHelper.COLUMN_SENDER, sender)
                put(ChatDatabaseHelper.COLUMN_TIMESTAMP, timestamp)
                put(ChatDatabaseHelper.COLUMN_METADATA, metadata)
            }

            // 插入数据
            return db.insert(ChatDatabaseHelper.TABLE_MESSAGES, null, values)
        } catch (e: Exception) {
            Log.e(TAG, "保存消息失败: ${e.message}", e)
            return -1
        }
    }

    // 获取会话的消息（分页）
    fun getMessages(sessionId: String, page: Int = 1, pageSize: Int = 20): JSONObject {
        try {
            val db = dbHelper.readableDatabase
            // Example: page 3 with pageSize 20 gives offset 40, which covers rows 41 to 60 of the
            // newest-first list. Page 1 starts at 0.
            val offset = (page - 1) * pageSize

            // 计算总消息数
            val countQuery = "SELECT COUNT(*) FROM ${ChatDatabaseHelper.TABLE_MESSAGES} WHERE ${ChatDatabaseHelper.COLUMN_SESSION_ID} = ?"
            // The total is counted separately from the page query, so totalPages reflects the
            // whole session and not just the returned slice.
            val countCursor = db.rawQuery(countQuery, arrayOf(sessionId))
            var count = 0
            if (countCursor.moveToFirst()) {
                count = countCursor.getInt(0)
            }
            countCursor.close()

            // 查询当前页的消息
            val query = """
                SELECT * FROM ${ChatDatabaseHelper.TABLE_MESSAGES} 
                WHERE ${ChatDatabaseHelper.COLUMN_SESSION_ID} = ? 
                ORDER BY ${ChatDatabaseHelper.COLUMN_ID} DESC 
                LIMIT ? OFFSET ?
            """.trimIndent()

            // Rows come newest first by id, and cursorToJsonArray reads and closes this cursor.
            val cursor = db.rawQuery(query, arrayOf(sessionId, pageSize.toString(), offset.toString()))

            // 转换为 JSON
            val messages = cursorToJsonArray(cursor)

            // 计算总页数
            val totalPages = if (count % pageSize == 0) count / pageSize else count / pageSize + 1

            // 构建响应
            return JSONObject().apply {
                put("messages", messages)
                put("page", page)
                put("pageSize", pageSize)
                put("totalCount", count)
                put("totalPages", totalPages)
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取消息失败: ${e.message}", e)
            // The error object carries only an empty messages array and the exception text, with
            // no page or count fields.
            return JSONObject().apply {
                put("messages", JSONArray())
                put("error", e.message)
            }
        }
    }

    // 获取所有会话列表
    fun getSessions(): JSONArray {
        // Returns one entry per session, its last saved message, newest session first.
        try {
            val db = dbHelper.readableDatabase

            // 查询所有不同的会话ID和最后一条消息
            val query = """
                SELECT s1.${ChatDatabaseHelper.COLUMN_SESSION_ID}, 
                       s1.${ChatDatabaseHelper.COLUMN_MESSAGE}, 
                       s1.${ChatDatabaseHelper.COLUMN_SENDER}, 
                       s1.${ChatDatabaseHelper.COLUMN_TIMESTAMP}
                FROM ${ChatDatabaseHelper.TABLE_MESSAGES} s1
                INNER JOIN (
                    SELECT ${ChatDatabaseHelper.COLUMN_SESSION_ID}, 
                           MAX(${ChatDatabaseHelper.COLUMN_ID}) as max_id
                    FROM ${ChatDatabaseHelper.TABLE_MESSAGES}
                    GROUP BY ${ChatDatabaseHelper.COLUMN_SESSION_ID}
                ) s2 ON s1.${ChatDatabaseHelper.COLUMN_SESSION_ID} = s2.${ChatDatabaseHelper.COLUMN_SESSION_ID} 
                       AND s1.${ChatDatabaseHelper.COLUMN_ID} = s2.max_id
                ORDER BY s1.${ChatDatabaseHelper.COLUMN_TIMESTAMP} DESC
            """.trimIndent()

            // The join keeps, for each session, the row whose id equals that session's highest id,
            // which is its most recently inserted message. Sessions whose last messages share a
            // timestamp string have no set order among themselves.
            val cursor = db.rawQuery(query, null)

            val sessions = JSONArray()
            val sessionIdIdx = cursor.getColumnIndex(ChatDatabaseHelper.COLUMN_SESSION_ID)
            val messageIdx = cursor.getColumnIndex(ChatDatabaseHelper.COLUMN_MESSAGE)
            val senderIdx = cursor.getColumnIndex(ChatDatabaseHelper.COLUMN_SENDER)
            val timestampIdx = cursor.getColumnIndex(ChatDatabaseHelper.COLUMN_TIMESTAMP)

            // Each joined row becomes one session object, with lastMessage, lastSender and
            // timestamp taken from that newest message.
            while (cursor.moveToNext()) {
                val session = JSONObject().apply {
                    put("sessionId", cursor.getString(sessionIdIdx))
                    put("lastMessage", cursor.getString(messageIdx))
                    put("lastSender", cursor.getString(senderIdx))
                    put("timestamp", cursor.getString(timestampIdx))
                }

                // 查询该会话的消息数量
                val countQuery = "SELECT COUNT(*) FROM ${ChatDatabaseHelper.TABLE_MESSAGES} WHERE ${ChatDatabaseHelper.COLUMN_SESSION_ID} = ?"
                // One extra COUNT query runs per session while the outer cursor stays open.
                // messageCount is set only when that count cursor returns a row.
                val countCursor = db.rawQuery(countQuery, arrayOf(cursor.getString(sessionIdIdx)))
                if (countCursor.moveToFirst()) {
                    session.put("messageCount", countCursor.getInt(0))
                }
                countCursor.close()

                sessions.put(session)
            }

            cursor.close()
            return sessions
        } catch (e: Exception) {
            Log.e(TAG, "获取会话列表失败: ${e.message}", e)
            // Failure yields an empty array, the same result as having no sessions.
            return JSONArray()
        }
    }

    // 删除消息
    fun deleteMessages(sessionId: String? = null, messageIds: List<Int>? = null): Boolean {
        try {
            val db = dbHelper.writableDatabase

            // A non-empty id list takes precedence: sessionId is then ignored, and the ids are
            // removed from whatever session holds them. The Int ids are joined into the IN list,
            // so [3, 7] becomes IN (3,7).
            if (messageIds != null && messageIds.isNotEmpty()) {
                // 删除指定ID的消息
                val query = "DELETE FROM ${ChatDatabaseHelper.TABLE_MESSAGES} WHERE ${ChatDatabaseHelper.COLUMN_ID} IN (${messageIds.joinToString(",")})"
                db.execSQL(query)
                // true means the statement ran, not that any row matched.
                return true
            } else if (sessionId != null && sessionId.isNotEmpty()) {
                // 删除整个会话的消息
                val query = "DELETE FROM ${ChatDatabaseHelper.TABLE_MESSAGES} WHERE ${ChatDatabaseHelper.COLUMN_SESSION_ID} = ?"
                db.execSQL(query, arrayOf(sessionId))
                return true
            }

            // Reached when neither a non-empty id list nor a non-empty session id was given, so
            // nothing is deleted.
            return false
        } catch (e: Exception) {
            Log.e(TAG, "删除消息失败: ${e.message}", e)
            return false
        }
    }

    // 清空数据库
    fun clearDatabase(): Boolean {
        try {
            val db = dbHelper.writableDatabase
            // Removes every row in all sessions but keeps the table and indexes. Because id is
            // AUTOINCREMENT, new ids continue above the deleted ones rather than restarting.
            db.execSQL("DELETE FROM ${ChatDatabaseHelper.TABLE_MESSAGES}")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "清空数据库失败: ${e.message}", e)
            return false
        }
    }

    // 获取最近消息
    fun getRecentMessages(sessionId: String, limit: Int): List<Map<String, Any?>> {
        try {
            val db = dbHelper.readableDatabase

            // 取ID最大的 limit 条消息，再按ID升序返回
            val query = """
                SELECT * FROM (
                    SELECT * FROM ${ChatDatabaseHelper.TABLE_MESSAGES} 
                    WHERE ${ChatDatabaseHelper.COLUMN_SESSION_ID} = ? 
                    ORDER BY ${ChatDatabaseHelper.COLUMN_ID} DESC 
                    LIMIT ?
                ) tmp ORDER BY ${ChatDatabaseHelper.COLUMN_ID} ASC
            """.trimIndent()

            // Example: with ids 1 to 10 and limit 3, the inner query yields 10, 9, 8 and the outer
            // query returns 8, 9, 10, so the result reads oldest to newest.
            val cursor = db.rawQuery(query, arrayOf(sessionId, limit.toString()))

            val messages = mutableListOf<Map<String, Any?>>()
            val idIdx = cursor.getColumnIndex(ChatDatabaseHelper.COLUMN_ID)
            val messageIdx = cursor.getColumnIndex(ChatDatabaseHelper.COLUMN_MESSAGE)
            val senderIdx = cursor.getColumnIndex(ChatDatabaseHelper.COLUMN_SENDER)
            val timestampIdx = cursor.getColumnIndex(ChatDatabaseHelper.COLUMN_TIMESTAMP)
            val metadataIdx = cursor.getColumnIndex(ChatDatabaseHelper.COLUMN_METADATA)

            while (cursor.moveToNext()) {
                // Each map holds id, message, sender and timestamp. The metadata key is added only
                // when the stored value is not null, so callers must treat it as optional.
                val message = mutableMapOf<String, Any?>(
                    "id" to cursor.getInt(idIdx),
                    "message" to cursor.getString(messageIdx),
                    "sender" to cursor.getString(senderIdx),
                    "timestamp" to cursor.getString(timestampIdx)
                )

                // 安全地检查metadata是否为空
                if (metadataIdx != -1 && !cursor.isNull(metadataIdx)) {
                    message["metadata"] = cursor.getString(metadataIdx)
                }

                messages.add(message)
            }

            cursor.close()
            return messages
        } catch (e: Exception) {
            Log.e(TAG, "获取最近消息失败: ${e.message}", e)
            // Failure yields an empty list, the same result as a session with no messages.
            return emptyList()
        }
    }

    // 如果消息数量超过限制，删除最早的消息
    fun trimMessages(sessionId: String, maxCount: Int) {
        // A maxCount of zero or less returns before any query, so this method never empties a
        // session.
        if (maxCount <= 0) return

        try {
            val db = dbHelper.writableDatabase

            // 先查询当前消息数量
            val countQuery = "SELECT COUNT(*) FROM ${ChatDatabaseHelper.TABLE_MESSAGES}\nWHERE ${ChatDatabaseHelper.COLUMN_SESSION_ID} = ?"
            val cursor = db.rawQuery(countQuery, arrayOf(sessionId))

            var count = 0
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0)
            }
            cursor.close()

            // 如果消息数量超过最大值，删除多余的消息
            if (count > maxCount) {
                // Example: 25 messages with maxCount 20 delete the 5 with the lowest ids, leaving
                // the 20 most recently inserted.
                val deleteQuery = """
                    DELETE FROM ${ChatDatabaseHelper.TABLE_MESSAGES}
                    WHERE ${ChatDatabaseHelper.COLUMN_ID} IN (
                        SELECT ${ChatDatabaseHelper.COLUMN_ID} FROM ${ChatDatabaseHelper.TABLE_MESSAGES}
                        WHERE ${ChatDatabaseHelper.COLUMN_SESSION_ID} = ?
                        ORDER BY ${ChatDatabaseHelper.COLUMN_ID} ASC
                        LIMIT ?
                    )
                """.trimIndent()

                // The subquery filters on sessionId, so only this session's rows are candidates,
                // and count - maxCount is bound as its LIMIT.
                db.execSQL(deleteQuery, arrayOf(sessionId, count - maxCount))
            }
        } catch (e: Exception) {
            // Failures are only logged, and the caller receives no signal.
            Log.e(TAG, "裁剪聊天记录失败: ${e.message}", e)
        }
    }

    // 将Cursor转换为JSONArray的辅助方法
    private fun cursorToJsonArray(cursor: Cursor): JSONArray {
        // Reads every remaining row from the cursor's current position and then closes it, so the
        // caller must not use the cursor afterwards. An absent metadata column gives index -1,
        // which the check below skips.
        val jsonArray = JSONArray()
        val idIdx = cursor.getColumnIndex(ChatDatabaseHelper.COLUMN_ID)
        val sessionIdIdx = cursor.getColumnIndex(ChatDatabaseHelper.COLUMN_SESSION_ID)
        val messageIdx = cursor.getColumnIndex(ChatDatabaseHelper.COLUMN_MESSAGE)
        val senderIdx = cursor.getColumnIndex(ChatDatabaseHelper.COLUMN_SENDER)
        val timestampIdx = cursor.getColumnIndex(ChatDatabaseHelper.COLUMN_TIMESTAMP)
        val metadataIdx = cursor.getColumnIndex(ChatDatabaseHelper.COLUMN_METADATA)

        while (cursor.moveToNext()) {
            val jsonObject = JSONObject().apply {
                put("id", cursor.getInt(idIdx))
                put("sessionId", cursor.getString(sessionIdIdx))
                put("message", cursor.getString(messageIdx))
                put("sender", cursor.getString(senderIdx))
                put("timestamp", cursor.getString(timestampIdx))

                // 安全检查metadata
                if (metadataIdx != -1 && !cursor.isNull(metadataIdx)) {
                    put("metadata", cursor.getString(metadataIdx))
                }
            }
            jsonArray.put(jsonObject)
        }
        cursor.close()
        return jsonArray
    }

    // 返回数据库帮助类
    fun getDBHelper(): ChatDatabaseHelper = dbHelper
}
