/*
 * Checks SQLiteHelper under Robolectric in three ways: a fresh store reaches version 7 with the
 * expected tables, a version 2 store built by hand upgrades and keeps its rows, and the update
 * steps can run again on a current store without changing its schema. Each test opens the database
 * under the helper's name in the test application's context. As a result, the helper's create or
 * upgrade path runs on the first writableDatabase call.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SQLiteHelperTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Runs a query and returns the first column of each row in cursor order; SQL nulls come back
     * as null.
     */
    private fun strings(db: SQLiteDatabase, sql: String, vararg args: String): List<String?> =
        db.rawQuery(sql, args).use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } }

    private fun tables(db: SQLiteDatabase) = strings(db, "SELECT name FROM sqlite_master WHERE type = ?", "table")

    private fun columns(db: SQLiteDatabase, table: String) =
        strings(db, "SELECT name FROM pragma_table_info(?)", table)

    /**
     * A new helper on each call, so a test that prepared the file first gets the version check run
     * against it.
     */
    private fun reopen(): SQLiteDatabase = SQLiteHelper(context).writableDatabase

    @Test
    fun newStoreHasEveryTableAndColumn() {
        val db = reopen()

        assertEquals(7, db.version)
        assertTrue(tables(db).containsAll(listOf("projects", "users", "events", "reports", "levelResource",
            "currencyAccrualResources", "deviceIdentifiers", "elteNixUuid", "paymentMarks", "tutorialMarkEntry",
            "peopleCards", "messagingCategory", "sdkTools", "subscriptions", "abTestProject", "abTestExperiments",
            "abTestExperimentsState", "autoPurchasesMarks")))
        assertTrue(columns(db, "deviceIdentifiers").containsAll(listOf("eltenixIdTimestamp", "isValid")))
    }

    @Test
    fun olderStoreUpgradesKeepingItsRows() {
        // Builds the path where the helper will look and creates the databases directory that the
        // raw open below needs.
        val file = context.getDatabasePath(SQLiteHelper.DATABASE_NAME).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            SQLiteContracts.createTables().forEach { old.execSQL(it) }
            // This index is expected to be gone after upgrade, which the index_list assertion
            // below checks.
            old.execSQL("CREATE INDEX users_userId ON users (userId)")
            old.insert("projects", null, ContentValues().apply { put("applicationKey", "key") })
            old.insert("users", null, ContentValues().apply { put("projectId", 1); put("userId", "player") })
            old.insert("deviceIdentifiers", null, ContentValues().apply { put("projectId", 1); put("uuid", "device") })
            // Version 2 makes the helper call onUpgrade from 2, so every step from updateV3
            // through updateV7 applies.
            old.version = 2
        }

        val db = reopen()

        assertEquals(7, db.version)
        assertTrue(tables(db).containsAll(listOf("abTestProject", "abTestExperiments", "abTestExperimentsState",
            "autoPurchasesMarks")))
        db.rawQuery("SELECT userId, level FROM users", null).use { c ->
            assertTrue(c.moveToFirst())
            assertEquals("player", c.getString(0))
            // level was never written above, so this 1 comes from the upgraded schema.
            assertEquals(1, c.getInt(1))
            assertEquals(1, c.count)
        }
        db.rawQuery("PRAGMA index_list('users')", null).use { assertEquals(0, it.count) }
        db.rawQuery("SELECT uuid, isValid, eltenixIdTimestamp FROM deviceIdentifiers", null).use { c ->
            assertTrue(c.moveToFirst())
            assertEquals("device", c.getString(0))
            // The row written before upgrade reads isValid 1 and a null eltenixIdTimestamp
            // afterwards.
            assertEquals(1, c.getInt(1))
            assertTrue(c.isNull(2))
        }
    }

    @Test
    fun updateStepsRunASecondTimeChangeNothing() {
        // The first open creates the store and closes it, so the second open runs no create or
        // upgrade and the snapshot is of a settled store.
        reopen().close()
        val db = reopen()
        val before = strings(db, "SELECT sql FROM sqlite_master")

        // updateV3 and updateV6 inspect the database and return statements; on a current store
        // both return none.
        assertEquals(emptyList<String>(), SQLiteContracts.updateV3(db))
        assertEquals(emptyList<String>(), SQLiteContracts.updateV6(db))
        (SQLiteContracts.updateV4() + SQLiteContracts.updateV7()).forEach { db.execSQL(it) }
        SQLiteContracts.updateV5(db)
        // The CREATE statements in sqlite_master are identical, so the re-run steps added, dropped
        // or altered nothing.
        assertEquals(before, strings(db, "SELECT sql FROM sqlite_master"))
    }
}
