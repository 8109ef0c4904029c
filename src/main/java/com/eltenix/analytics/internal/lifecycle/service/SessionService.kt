package com.eltenix.analytics.internal.lifecycle.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The session service of the native platform. Nothing in this Unity build starts it; see
 * com.eltenix.analytics.internal.utils.Service.
 */
class SessionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
