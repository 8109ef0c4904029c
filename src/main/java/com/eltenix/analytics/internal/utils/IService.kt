/*
 * Declares the calls that start and stop a session service.
 */
package com.eltenix.analytics.internal.utils

interface IService {
    fun startSessionService()

    fun stopSessionService()
}
