package com.eltenix.analytics.internal.storage.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens the analytics store and runs SQLiteContracts on it: a new store gets createTables and
 * then every update step, an older one the steps above its version.
 */
internal class SQLiteHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        SQLiteContracts.createTables().forEach { db.execSQL(it) }
        onUpgrade(db, 0, DATABASE_VERSION)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 3) SQLiteContracts.updateV3(db).forEach { db.execSQL(it) }
        if (oldVersion < 4) SQLiteContracts.updateV4().forEach { db.execSQL(it) }
        if (oldVersion < 5) SQLiteContracts.updateV5(db)
        if (oldVersion < 6) SQLiteContracts.updateV6(db).forEach { db.execSQL(it) }
        if (oldVersion < 7) SQLiteContracts.updateV7().forEach { db.execSQL(it) }
    }

    companion object {
        const val DATABASE_NAME = "eltenix_analytics.db"
        const val DATABASE_VERSION = 7
    }
}
