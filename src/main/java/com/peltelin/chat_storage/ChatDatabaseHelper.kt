/*
 * Defines the SQLite schema for stored chat messages: one messages table plus two indexes, managed
 * through SQLiteOpenHelper, which calls onCreate when the database file is first made and
 * onUpgrade when DATABASE_VERSION is higher than the stored version. ChatStorageHelper builds all
 * its queries from the column constants in the companion object.
 */
package com.peltelin.chat_storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class ChatDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        // 数据库版本
        const val DATABASE_VERSION = 1

        // 数据库名称
        const val DATABASE_NAME = "chat_messages.db"

        // 表名称
        const val TABLE_MESSAGES = "messages"

        // 列名称
        const val COLUMN_ID = "id"
        const val COLUMN_SESSION_ID = "session_id"
        const val COLUMN_MESSAGE = "message"
        const val COLUMN_SENDER = "sender"
        const val COLUMN_TIMESTAMP = "timestamp"
        const val COLUMN_METADATA = "metadata"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // 创建消息表
        val createTableQuery = """
            CREATE TABLE $TABLE_MESSAGES (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_SESSION_ID TEXT NOT NULL,
                $COLUMN_MESSAGE TEXT NOT NULL,
                $COLUMN_SENDER TEXT NOT NULL,
                $COLUMN_TIMESTAMP TEXT NOT NULL,
                $COLUMN_METADATA TEXT
            )
        """.trimIndent()
        db.execSQL(createTableQuery)

        // 创建索引
        db.execSQL("CREATE INDEX idx_session_id ON $TABLE_MESSAGES ($COLUMN_SESSION_ID)")
        db.execSQL("CREATE INDEX idx_timestamp ON $TABLE_MESSAGES ($COLUMN_TIMESTAMP)")
    }

    /**
     * Any version increase discards every stored message, because the table is dropped and rebuilt
     * empty. Raising DATABASE_VERSION without changing this logic loses all history.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // 数据库升级逻辑
        if (oldVersion < newVersion) {
            // 删除旧表
            db.execSQL("DROP TABLE IF EXISTS $TABLE_MESSAGES")
            // 创建新表
            onCreate(db)
        }
    }
}
