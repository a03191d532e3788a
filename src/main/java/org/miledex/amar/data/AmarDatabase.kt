/*
 * Declares the Room database over six entity tables at schema version 8. A hand-written migration
 * covers each step from 1 to 8, so an older database file is upgraded in place rather than
 * rebuilt. Room chains the registered migrations in order when it opens an older file. get()
 * builds one process-wide instance lazily and returns the same instance on every call after that.
 * exportSchema = false means no schema file is written at build time.
 */
package org.miledex.amar.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * version must equal the end of the last migration. With no destructive fallback configured,
 * raising it without a matching Migration makes Room throw when it opens an older file.
 */
@Database(
    entities = [
        ConversationEntity::class,
        MessageEntity::class,
        RatchetStateEntity::class,
        SkippedKeyEntity::class,
        LocalPrekeyEntity::class,
        PendingBodyEntity::class
    ],
    version = 8,
    exportSchema = false
)
abstract class AmarDatabase : RoomDatabase() {
    abstract fun dao(): AmarDao

    companion object {
        /**
         * Existing conversations get sent_lamport 0.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE conversations ADD COLUMN sent_lamport INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite requires a DEFAULT when ALTER TABLE adds a NOT NULL column. Existing rows
                // get an empty body, time 0 and unread 0, and the entity's defaultValue settings
                // match these so Room's schema check passes.
                db.execSQL("ALTER TABLE conversations ADD COLUMN last_message_body TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE conversations ADD COLUMN last_message_time INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE conversations ADD COLUMN unread_count INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Every existing message becomes type 'text'.
                db.execSQL("ALTER TABLE messages ADD COLUMN message_type TEXT NOT NULL DEFAULT 'text'")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS keeps the statement from failing if the table is already there.
                // Room validates these columns against the entity classes on open, so names,
                // types, nullability and defaults here must agree with them.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS ratchet_states (
                        session_id       INTEGER PRIMARY KEY NOT NULL,
                        root_key         BLOB    NOT NULL,
                        chain_key_send   BLOB,
                        chain_key_recv   BLOB,
                        dh_self_priv     BLOB    NOT NULL,
                        dh_self_pub      BLOB    NOT NULL,
                        dh_peer_pub      BLOB,
                        send_n           INTEGER NOT NULL DEFAULT 0,
                        recv_n           INTEGER NOT NULL DEFAULT 0,
                        prev_chain_len   INTEGER NOT NULL DEFAULT 0,
                        epoch            INTEGER NOT NULL DEFAULT 0,
                        protocol_version INTEGER NOT NULL DEFAULT 2
                    )
                """)
                // The composite primary key makes each (session, dh_pub_hex, msg_number) unique.
                // saveSkippedKey's REPLACE therefore overwrites an existing triple instead of
                // adding a duplicate.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS skipped_keys (
                        session_id  INTEGER NOT NULL,
                        dh_pub_hex  TEXT    NOT NULL,
                        msg_number  INTEGER NOT NULL,
                        message_key BLOB    NOT NULL,
                        created_at  INTEGER NOT NULL,
                        PRIMARY KEY (session_id, dh_pub_hex, msg_number)
                    )
                """)
                // The index speeds the per-session reads and deletes in the DAO. Its name follows
                // Room's index_<table>_<column> form so schema validation finds it.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_skipped_keys_session_id ON skipped_keys (session_id)")
                // key_id alone is the primary key, so 'opk' and 'spk' rows share one id space. A
                // REPLACE save with an existing key_id overwrites that row whatever its type.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS local_prekeys (
                        key_id      INTEGER PRIMARY KEY NOT NULL,
                        key_type    TEXT    NOT NULL,
                        private_key BLOB    NOT NULL,
                        public_key  BLOB    NOT NULL,
                        created_at  INTEGER NOT NULL,
                        consumed    INTEGER NOT NULL DEFAULT 0
                    )
                """)
            }
        }

        /**
         * The new columns are nullable, so existing rows simply get NULL and no default is needed.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // media_root_key in ratchet_states (nullable BLOB)
                db.execSQL("ALTER TABLE ratchet_states ADD COLUMN media_root_key BLOB")
                // Kyber keypair in local_prekeys (nullable BLOB)
                db.execSQL("ALTER TABLE local_prekeys ADD COLUMN kyber_priv BLOB")
                db.execSQL("ALTER TABLE local_prekeys ADD COLUMN kyber_pub BLOB")
            }
        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Delivery status for messages, 'sent' by default
                db.execSQL("ALTER TABLE messages ADD COLUMN status TEXT NOT NULL DEFAULT 'sent'")
            }
        }

        /**
         * retry_count, next_retry_at and created_at default to 0. A row inserted without
         * next_retry_at is due at once in getPendingBodies, and one without created_at is removed
         * by deleteStalePendingBodies.
         */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Durable queue for message bodies awaiting retry.
                db.execSQL("""CREATE TABLE IF NOT EXISTS pending_bodies (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    session_id INTEGER NOT NULL,
                    dag_index INTEGER NOT NULL,
                    sender_node_id BLOB NOT NULL,
                    recipient_node_id BLOB NOT NULL,
                    ciphertext BLOB NOT NULL,
                    nonce BLOB NOT NULL,
                    retry_count INTEGER NOT NULL DEFAULT 0,
                    next_retry_at INTEGER NOT NULL DEFAULT 0,
                    created_at INTEGER NOT NULL DEFAULT 0
                )""")
            }
        }

        @Volatile private var INSTANCE: AmarDatabase? = null

        /**
         * The first read skips the lock once the instance exists. The second read inside
         * synchronized stops two racing threads from each building a database. applicationContext
         * keeps the instance from holding on to a shorter-lived context.
         */
        fun get(context: Context): AmarDatabase {
            return INSTANCE ?: synchronized(this) {
                // The list covers every step from 1 to 8, so a file at any of those versions
                // reaches 8 by chaining the steps.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AmarDatabase::class.java,
                    "amar.db"
                ).addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8).build().also { INSTANCE = it }
            }
        }
    }
}
