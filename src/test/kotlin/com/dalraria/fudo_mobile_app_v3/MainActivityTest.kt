/*
 * Starts MainActivity under Robolectric and calls its "flavor" method channel through the Flutter
 * engine's Dart executor. Any method name, with or without arguments, is expected to be answered
 * with success and "prod".
 */
package com.dalraria.fudo_mobile_app_v3

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import start.DartSide

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun flavorChannelAnswersProdToAnyMethod() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine!!.dartExecutor)

        assertEquals(listOf("success", "prod"), dart.call("flavor", "getFlavor"))
        assertEquals(listOf("success", "prod"), dart.call("flavor", "anything", mapOf("a" to 1)))
    }
}
