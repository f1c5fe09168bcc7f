/*
 * Checks that after startApp the local server answers GET /api/keepalive with 200.
 */
package com.talvanix.cma

import com.talvanix.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startedAppAnswersKeepaliveOnItsLocalServer() {
        startApp()
        assertEquals(200, http("GET", "/api/keepalive").status)
    }
}
