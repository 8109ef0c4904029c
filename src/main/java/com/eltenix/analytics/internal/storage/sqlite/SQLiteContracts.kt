/*
 * Defines the SQLite schema for the analytics store as CREATE TABLE strings, plus the upgrade
 * steps for each schema version. createTables gives the statements for a fresh database, and
 * updateV3 through updateV7 each cover one version. Most steps return SQL for the caller to
 * execute, but updateV5 runs its statements directly on the database it is given. updateV3 and
 * updateV6 first read the columns of deviceIdentifiers, so they return nothing when the column
 * they add is already there. Within this object, the A/B test tables and autoPurchasesMarks are
 * created only by updateV4 and updateV7, not by createTables.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns

internal object SQLiteContracts : BaseColumns {
    /**
     * One row per application. applicationKey is UNIQUE, so a second insert with the same key
     * fails instead of adding a duplicate project. configuration falls back to the JSON text '{}'
     * when no value is given.
     */
    private const val createTableProjects = "CREATE TABLE IF NOT EXISTS projects (" +
        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
        "applicationKey TEXT NOT NULL UNIQUE,\n" +
        "activeUserId INTEGER,\n" +
        "trackingAvailable INTEGER,\n" +
        "applicationBundle TEXT,\n" +
        "applicationVersion TEXT,\n" +
        "applicationBuildVersion TEXT,\n" +
        "configuration TEXT DEFAULT '{}' NOT NULL,\n" +
        "isReferralSent TEXT,\n" +
        "savedTime INTEGER,\n" +
        "categoriesVersion INTEGER,\n" +
        "isMigrated INTEGER DEFAULT 0 NOT NULL\n" +
        ");"

    /**
     * userId may be null. When it is set, it points at a row in users.
     */
    private const val createTableEvents = "CREATE TABLE IF NOT EXISTS events (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
        "userId INTEGER CONSTRAINT events_users_id_fk REFERENCES users(_id),\n" +
        "code TEXT,\n" +
        "eventJson TEXT\n" +
        ");"

    /**
     * The table name is a parameter so that updateV5 can build the same schema under a temporary
     * name. Columns are later copied by position, so their order here must match the existing
     * users table.
     */
    private fun createUserTable(tableName: String): String {
        return "CREATE TABLE IF NOT EXISTS $tableName (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "projectId INTEGER NOT NULL CONSTRAINT users_projects_id_fk REFERENCES projects (_id),\n" +
            "level INTEGER DEFAULT 1 NOT NULL,\n" +
            "sessionId INTEGER,\n" +
            "userId TEXT,\n" +
            "previousUserId TEXT,\n" +
            "lastForegroundTime INTEGER,\n" +
            "lastBackgroundTime INTEGER,\n" +
            "isDefaultUser INTEGER,\n" +
            "isResourceAggregationEnable INTEGER \n" +
            ");"
    }

    /**
     * Stores a type, an optional name and a required amount for each resource entry, linked to a
     * user.
     */
    private const val createTableLevelResources = "CREATE TABLE IF NOT EXISTS levelResource (" +
        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
        "userId INTEGER CONSTRAINT levelResource_users_id_fk REFERENCES users(_id),\n" +
        "type INTEGER NOT NULL,\n" +
        "name TEXT,\n" +
        "amount INTEGER NOT NULL\n" +
        ");"

    /**
     * Has the same shape as levelResource plus source and a required timestamp. Each row records
     * one accrual for a user.
     */
    private const val createTableCurrencyAccrualResources = "CREATE TABLE IF NOT EXISTS currencyAccrualResources (" +
        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
        "userId INTEGER CONSTRAINT currencyAccrualResources_users_id_fk REFERENCES users(_id),\n" +
        "type INTEGER NOT NULL,\n" +
        "name TEXT,\n" +
        "amount INTEGER NOT NULL,\n" +
        "source TEXT,\n" +
        "timestamp INTEGER NOT NULL\n" +
        ");"

    /**
     * The columns eltenixIdTimestamp and isValid are not declared here. They are added only by the
     * ALTER statements in updateV3 and updateV6.
     */
    private const val createTableDeviceIdentifiers = "CREATE TABLE IF NOT EXISTS deviceIdentifiers (" +
        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
        "projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),\n" +
        "deviceIdentifier TEXT,\n" +
        "previousDeviceIdentifier TEXT,\n" +
        "eltenixId INTEGER,\n" +
        "crossPlatformEltenixId INTEGER,\n" +
        "uuid TEXT\n" +
        ");"

    private const val createElteNixUuidEntry = "CREATE TABLE IF NOT EXISTS elteNixUuid (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
        "uuid TEXT\n" +
        ");"

    /**
     * Stores order ids for a project. The table has no UNIQUE constraint, so the same orderId can
     * appear in more than one row.
     */
    private const val createTablePaymentMarks = "CREATE TABLE IF NOT EXISTS paymentMarks (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
        "projectId INTEGER CONSTRAINT realPaymentMarks_projects_id_fk REFERENCES projects(_id),\n" +
        "orderId TEXT\n" +
        ");"

    private const val createTableAutoPurchasesMarks = "CREATE TABLE IF NOT EXISTS autoPurchasesMarks (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
        "projectId INTEGER CONSTRAINT autoPurchasesMarks_projects_id_fk REFERENCES projects(_id),\n" +
        "orderId TEXT\n" +
        ");"

    /**
     * uuid is NOT NULL and falls back to '{}' when the insert leaves it out.
     */
    private const val createReportsEntry = "CREATE TABLE IF NOT EXISTS reports (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
        "userId INTEGER CONSTRAINT reports_users_id_fk REFERENCES users(_id),\n" +
        "packagesJson TEXT,\n" +
        "uuid TEXT DEFAULT '{}' NOT NULL\n" +
        ");"

    private const val createTutorialMarkEntry = "CREATE TABLE IF NOT EXISTS tutorialMarkEntry (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
        "userId INTEGER CONSTRAINT tutorialMarkEntry_users_id_fk REFERENCES users(_id),\n" +
        "step INTEGER\n" +
        ");"

    /**
     * metadata falls back to the JSON array text '[]'.
     */
    private const val createSdkToolsEntry = "CREATE TABLE IF NOT EXISTS sdkTools (\n" +
        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
        "metadata TEXT DEFAULT '[]');"

    /**
     * updated and cleared are integer flags that start at 0. changedKeys may be null.
     */
    private const val createPeopleCardEntry = "CREATE TABLE IF NOT EXISTS peopleCards (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
        "userId INTEGER CONSTRAINT peopleCardEntry_users_id_fk REFERENCES  users(_id),\n" +
        "json TEXT DEFAULT '[]',\n" +
        "updated INTEGER DEFAULT 0 NOT NULL,\n" +
        "cleared INTEGER DEFAULT 0 NOT NULL,\n" +
        "changedKeys TEXT\n" +
        ");"

    private const val createMessagingCategoryEntry = "CREATE TABLE IF NOT EXISTS messagingCategory (\n" +
        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
        "identifier TEXT,\n" +
        "buttons TEXT);"

    /**
     * alreadySendRestoreEvent starts at 0 for each new project row.
     */
    private const val createTableSubscriptions = "CREATE TABLE IF NOT EXISTS subscriptions (\n" +
        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
        "projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),\n" +
        "alreadySendRestoreEvent INTEGER DEFAULT 0 NOT NULL \n" +
        ");"

    /**
     * version is required. userProperties may be null.
     */
    private const val createTableAbTestsProject = "CREATE TABLE IF NOT EXISTS abTestProject (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
        "projectId INTEGER NOT NULL CONSTRAINT abTests_id_fk REFERENCES projects (_id),\n" +
        "version INTEGER NOT NULL,\n" +
        "userProperties TEXT\n" +
        ");"
    private const val createTableAbTestExperiments = "CREATE TABLE IF NOT EXISTS abTestExperiments (\n" +
        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
        "projectId INTEGER NOT NULL CONSTRAINT abtest_experiments_state_id_fk REFERENCES projects (_id),\n" +
        "experimentId INTEGER,\n" +
        "creationDate INTEGER, \n" +
        "updateDate INTEGER, \n" +
        "completionDate INTEGER, \n" +
        "isTesting INTEGER DEFAULT 0 NOT NULL, \n" +
        "parameters TEXT, \n" +
        "conditions TEXT \n" +
        ");"

    /**
     * experimentId references the _id of abTestExperiments, not its experimentId column. Code that
     * joins the two tables must match on _id.
     */
    private const val createTableAbTestExperimentsState = "CREATE TABLE IF NOT EXISTS abTestExperimentsState (\n" +
        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
        "userId INTEGER CONSTRAINT experimentsStateEntry_users_id_fk REFERENCES users(_id) ,\n" +
        "experimentId INTEGER CONSTRAINT experimentsStateEntry_exp_id_fk REFERENCES abTestExperiments(_id) ,\n" +
        "runAbility TEXT, \n" +
        "involvement TEXT \n" +
        ");"

    internal fun createTables(): List<String> {
        // projects comes first, then users, then the tables that point at users or projects, so
        // each referenced table is listed before the tables that use it.
        return listOf(createTableProjects, createUserTable("users"), createTableEvents, createReportsEntry,
            createTableLevelResources, createTableCurrencyAccrualResources,
            createTableDeviceIdentifiers, createElteNixUuidEntry, createTablePaymentMarks,
            createTutorialMarkEntry, createPeopleCardEntry, createMessagingCategoryEntry,
            createSdkToolsEntry, createTableSubscriptions)
    }

    internal fun updateV3(db: SQLiteDatabase): List<String> {
        // The query is used only for its column names. No rows are read, and the cursor is closed
        // before the check.
        val cursor = db.rawQuery("SELECT * FROM deviceIdentifiers", null)
        val columnNames = cursor.columnNames
        cursor.close()
        // If the column already exists, the method returns an empty list, so running this step
        // twice adds nothing.
        if (columnNames.find { it == "eltenixIdTimestamp" } == null) {
            return listOf(updateIdentifiersTable)
        }
        return emptyList()
    }

    private const val updateIdentifiersTable = "ALTER TABLE deviceIdentifiers ADD COLUMN eltenixIdTimestamp INTEGER"

    internal fun updateV4(): List<String> {
        return listOf(createTableAbTestsProject, createTableAbTestExperiments, createTableAbTestExperimentsState)
    }

    internal fun updateV5(db: SQLiteDatabase) {
        // Remove old index and table. Then rename new users table
        var oldIndex = ""
        val cursor = db.rawQuery("PRAGMA INDEX_LIST('users')", null)

        if (cursor.moveToFirst()) {
            do {
                oldIndex = cursor.getString(cursor.getColumnIndex("name"))
            } while (cursor.moveToNext())
        }

        cursor.close()

        // If users has no index at all, the table is left as it is.
        if (oldIndex.isNotEmpty()) {
            db.execSQL(createUserTable("usersTemp"))
            // SELECT * copies the columns by position. The old users table must have the same
            // number and order of columns as createUserTable, or the insert fails.
            db.execSQL("INSERT INTO usersTemp SELECT * FROM users")
            // The old table has to be dropped before the rename, because the name users would
            // otherwise still be taken.
            db.execSQL("DROP TABLE IF EXISTS users")
            db.execSQL("ALTER TABLE usersTemp RENAME TO users")
        }
    }

    internal fun updateV6(db: SQLiteDatabase): List<String> {
        // Works the same way as updateV3, but checks for isValid.
        val cursor = db.rawQuery("SELECT * FROM deviceIdentifiers", null)
        val columnNames = cursor.columnNames
        cursor.close()
        if (columnNames.find { it == "isValid" } == null) {
            return listOf(updateIdentifiersTableAddIsValidField)
        }
        return emptyList()
    }

    /**
     * The DEFAULT 1 means rows that existed before the column was added read isValid as 1.
     */
    private const val updateIdentifiersTableAddIsValidField = "ALTER TABLE deviceIdentifiers ADD COLUMN isValid INTEGER DEFAULT 1"

    /**
     * Returns the single CREATE statement for autoPurchasesMarks. IF NOT EXISTS makes it a no-op
     * when the table already exists.
     */
    internal fun updateV7(): List<String> {
        return listOf(createTableAutoPurchasesMarks)
    }

} // SQLiteContracts
