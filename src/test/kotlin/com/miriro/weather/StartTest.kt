package com.miriro.weather

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() {
        AppHost.startServer()
        AppHost.boot()
    }

    @After
    fun tearDown() = AppHost.stopServer()

    @Test
    fun firstLaunchShowsOnboarding() {
        val activity = AppHost.launch().get()
        assertEquals(R.id.navigation_onboarding, activity.navController.currentDestination?.id)
        assertTrue(AppHost.visibleTexts(activity).contains("Allow location"))
    }
}
