/*
 * Checks that Service, used through IService, launches nothing. The Robolectric shadow application
 * records any started or stopped service, and both of its queues stay empty after the calls.
 */
package com.eltenix.analytics.internal.utils

import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    @Test
    fun unityBuildStartsAndStopsNoSessionService() {
        val application = RuntimeEnvironment.getApplication()
        val service: IService = Service(application)

        service.startSessionService()
        service.stopSessionService()

        assertNull(shadowOf(application).nextStartedService)
        assertNull(shadowOf(application).nextStoppedService)
    }
}
