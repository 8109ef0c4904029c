package com.eltenix.analytics.internal.logger

import android.util.Log

/**
 * The SDK's log, written to android.util.Log under one tag.
 */
internal object Logger {
    private const val TAG = "Eltenix"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun error(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
    }
}
