package com.obravel.hallwayhoofers.stubs

import com.obravel.hallwayhoofers.AndroidHealth
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on its host, not a test (run it with -Dtest=StartApp): Robolectric launches
 * MainActivity through HoofersApplication with the stand-ins (a loopback challenge server holding the
 * printed codes, Health Connect holding a week of steps with Steps allowed, the keystore). It opens
 * -Dlink when given, then takes each ;-separated -Dpress entry: a control's label to press, or
 * "hint=text" to type into a field, and prints the screen after each.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val codes = arrayOf("WALK1WALK2WALK3WALK4", "STEP1STEP2STEP3STEP4", "HALL1HALL2HALL3HALL4")
        Phone(*codes).use { phone ->
            println("Challenge server at ${phone.server.url}, issued codes: ${codes.joinToString()}")
            phone.grant(AndroidHealth.STEPS)
            phone.walk(6_200, 8_400, 5_100, 9_900, 7_300, 4_800, 3_200)
            phone.start(System.getProperty("link"))
            println("--- screen\n${phone.screen()}")
            System.getProperty("press")?.split(";")?.forEach { entry ->
                if ("=" in entry) phone.type(entry.substringBefore("="), entry.substringAfter("=")) else phone.press(entry)
                println("--- after $entry\n${phone.screen()}")
            }
        }
    }
}
