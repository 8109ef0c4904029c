/*
 * Starts and stops SessionService through the given Context, logging failures instead of throwing.
 * Each method acts only if its two string literals match and the device runs API 26 or later; the
 * shared isStarted flag blocks repeat starts until a stop clears it.
 */
package com.eltenix.analytics.internal.utils

import android.content.Context
import android.content.Intent
import android.os.Build

import com.eltenix.analytics.internal.lifecycle.service.SessionService
import com.eltenix.analytics.internal.logger.Logger

class Service(val context: Context) :
    IService {

    private var isStarted = false

    override fun startSessionService() {
        // The session service is only used on the native platform; this build targets Unity.
        if ("Unity" == "Native") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!isStarted) {
                    // Set before the attempt, so a start that throws still leaves the flag true
                    // and blocks retries until stopSessionService runs.
                    isStarted = true
                    try {
                        context.startService(Intent(context, SessionService::class.java))
                    } catch (e: IllegalStateException) {
                        Logger.error("Not allowed to start SessionService, app is in background")
                    } catch (e: Exception) {
                        Logger.error("SessionService can't be created", e)
                    }
                }
            }
        }
    }

    override fun stopSessionService() {
        if ("Unity" == "Native") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    context.stopService(Intent(context, SessionService::class.java))
                    // Cleared only if stopService returns normally, so a failed stop keeps
                    // blocking later starts.
                    isStarted = false
                    Logger.debug("Session service is removed")
                } catch (e: Exception) {
                    Logger.error("SessionService can't be finished", e)
                }
            }
        }
    }
}
