/*
 * Drives the real application under Robolectric through the Phone helper. The helper starts
 * MainActivity, presses and types by visible label, grants Health Connect permissions, records
 * steps and exposes a challenge server. Each test walks one user job through to screen text, then
 * checks stored session values, the server's totals or WorkManager's queue.
 */
package com.obravel.hallwayhoofers

import androidx.health.connect.client.HealthConnectClient
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.obravel.hallwayhoofers.stubs.Phone
import com.obravel.hallwayhoofers.stubs.ShadowHealthConnect
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test a job, each through the app as it starts: HoofersApplication, MainActivity and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * With dashes removed, it is the same 20 characters as the code in the link and the one Phone
     * is built with.
     */
    private val code = "HOOF1-2345A-BCDE6-7890F"
    /**
     * There is no consent_version, so the current one applies; + decodes to a space, giving "Ann
     * Lee".
     */
    private val link = "https://www.stepchallenge.example/join?code=HOOF12345ABCDE67890F&name=Ann+Lee&public=1"
    private lateinit var phone: Phone

    @Before
    fun open() {
        // A fresh Phone for each test, closed in close().
        phone = Phone("HOOF12345ABCDE67890F")
    }

    @After
    fun close() = phone.close()

    /**
     * The last walked number is today's. Later walks add to its 6,000, giving the 15,000, 17,000
     * and 7,000 asserted below.
     */
    private fun joined(): Phone {
        phone.grant(AndroidHealth.STEPS)
        phone.walk(4_000, 5_000, 6_000)
        phone.start(link)
        phone.press("I agree to send my daily step totals to the challenge")
        phone.press("Join")
        return phone
    }

    /**
     * Buttons appear on the screen as "[label]" and ticked boxes as "[x] label". A failure prints
     * the whole screen.
     */
    private fun has(vararg texts: String) = texts.forEach { assertTrue("\"$it\" not in:\n${phone.screen()}", it in phone.screen()) }

    @Test
    fun startShowsTheStoredStateAndRefreshesInTheForeground() {
        // Set before start, so the first drawing already shows it.
        phone.app.store.lastSync = "2026-12-01T18:00:00Z"
        phone.grant(AndroidHealth.STEPS)
        phone.walk(1_200)
        phone.start()
        has("Last sync Dec 1, 10:00 AM", "1,200 steps", "[Join the challenge]", "[Try a sample]")
        phone.walk(3_400)
        // Driving the lifecycle again reaches onResume, whose foreground refresh reads the added
        // 3,400.
        phone.controller.pause().stop().start().resume()
        phone.settle()
        has("4,600 steps")
    }

    @Test
    fun healthConnectStatesAndTheStepsRequest() {
        // A static value, set before each step that reads availability.
        ShadowHealthConnect.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE
        phone.start()
        has("Health Connect is unavailable on this device or profile.")
        ShadowHealthConnect.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED
        phone.press("Refresh")
        phone.press("Install or update Health Connect")
        assertEquals("market://details?id=${AndroidHealth.PROVIDER}", shadowOf(phone.activity).nextStartedActivity.dataString)
        ShadowHealthConnect.sdkStatus = HealthConnectClient.SDK_AVAILABLE
        phone.press("Refresh")
        has("Allow Steps to see your totals on this phone.")
        phone.press("Allow Steps")
        val asked = shadowOf(phone.activity).lastRequestedPermission
        assertEquals(listOf(AndroidHealth.STEPS, AndroidHealth.BACKGROUND), asked.requestedPermissions.toList())
        phone.grant(AndroidHealth.STEPS)
        phone.walk(7_000, 0, 8_000)
        // 0 grants steps and -1 denies background. That is why "Allow Steps" stays on screen
        // beside the totals.
        phone.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, -1))
        phone.settle()
        has("7,000 steps", "0 steps", "8,000 steps", "[Allow Steps]")
    }

    @Test
    fun anEnrollmentLinkFillsTheFormAndABadOneIsRefused() {
        phone.start(link)
        has("Review your details", "Enrollment code or staff link: HOOF12345ABCDE67890F", "Display name: Ann Lee", "[x] Show my results publicly")
        // A link without a code is refused.
        phone.open("https://www.stepchallenge.example/join?name=Ann")
        has("This enrollment link is incomplete or invalid. Ask staff for a new code.")
    }

    @Test
    fun joinStoresTheTokenAndSyncs() {
        phone.grant(AndroidHealth.STEPS)
        phone.walk(2_500)
        phone.start()
        phone.press("Join the challenge")
        phone.type("Enrollment code or staff link", code)
        phone.type("Display name", "Ann")
        // Refused first because consent is not yet ticked.
        phone.press("Join")
        has("Agree to send daily step totals to join the challenge.")
        phone.press("I agree to send my daily step totals to the challenge")
        phone.press("Join")
        has("Steps synchronized with Valley Heights.", "[Sync now]")
        // A 64-character lowercase hex token, with uploads on.
        assertTrue(phone.app.store.token!!.matches(Regex("[a-f0-9]{64}")) && phone.app.store.uploadsEnabled)
        val stored = phone.app.getSharedPreferences("hallway_hoofers", 0).getString("credential", "")!!
        // The token does not appear in plain form in the stored credential.
        assertFalse(phone.app.store.token!! in stored)
        assertEquals(mapOf(Challenge.today().toString() to 2_500L), phone.server.totals("Ann"))
        phone.open(link)
        // A second link is refused while a participant is connected.
        has("A participant is already connected. Disconnect before using another code.")
    }

    @Test
    fun syncNowUploadsAndA401PausesUploads() {
        joined()
        phone.walk(9_000)
        phone.press("Sync now")
        has("Steps synchronized with Valley Heights.")
        assertEquals(15_000L, phone.server.totals("Ann Lee")[Challenge.today().toString()])
        // Revoking the token on the server makes the next sync get a 401, which turns uploads off.
        runBlocking { WordPressApi(phone.server.url).disconnect(phone.app.store.token!!) }
        phone.press("Sync now")
        assertFalse(phone.app.store.uploadsEnabled)
        has("[Resume sharing]")
    }

    @Test
    fun hourlyWorkIsScheduledOnlyWhenAllowedAndUploads() {
        joined()
        val work = WorkManager.getInstance(phone.app)
        // Only unfinished work under the unique name counts.
        fun scheduled() = work.getWorkInfosForUniqueWork("hallway-hoofers-hourly-sync").get().filter { !it.state.isFinished }
        // Joining with only steps granted schedules nothing.
        assertTrue(scheduled().isEmpty())
        phone.grant(AndroidHealth.BACKGROUND)
        phone.press("Sync now")
        val request = scheduled().single()
        assertEquals(WorkInfo.State.ENQUEUED, request.state)
        phone.walk(11_000)
        // The test driver treats the work's constraints as met, so WorkManager runs it.
        WorkManagerTestInitHelper.getTestDriver(phone.app)!!.setAllConstraintsMet(request.id)
        // The worker is a coroutine off the main thread: wait for its upload.
        repeat(400) { if (phone.server.totals("Ann Lee")[Challenge.today().toString()] != 17_000L) Thread.sleep(10) }
        assertEquals(17_000L, phone.server.totals("Ann Lee")[Challenge.today().toString()])
        phone.press("Pause sharing")
        // Pausing leaves no unfinished hourly work.
        assertTrue(scheduled().isEmpty())
    }

    @Test
    fun publicSharingTurnsOff() {
        joined()
        has("Ann Lee (public)", "Rank: #1")
        phone.press("Public sharing")
        // Going private drops the rank to a dash.
        has("Your results are private.", "Ann Lee (private)", "Rank: —")
    }

    @Test
    fun pauseAndResumeSharing() {
        joined()
        phone.press("Pause sharing")
        has("Step sharing is paused on this phone. Previously shared results remain on the challenge.", "[Resume sharing]")
        phone.walk(1_000)
        // A direct sync while paused sends nothing. Resuming then uploads 6,000 + 1,000.
        runBlocking { assertEquals("Step sharing is paused on this phone.", phone.app.sync.sync().message) }
        phone.press("Resume sharing")
        has("Steps synchronized with Valley Heights.", "[Pause sharing]")
        assertEquals(7_000L, phone.server.totals("Ann Lee")[Challenge.today().toString()])
    }

    @Test
    fun disconnectClearsThePhone() {
        val token = joined().app.store.token!!
        phone.press("Disconnect")
        has("Challenge disconnected on this phone.", "[Join the challenge]")
        assertNull(phone.app.store.token)
        // The old token is now refused with HTTP 401.
        val refused = runCatching { runBlocking { WordPressApi(phone.server.url).profile(token) } }.exceptionOrNull()
        assertEquals(401, (refused as ApiException).status)
    }

    @Test
    fun deleteRemovesTheAccount() {
        joined()
        phone.press("Delete challenge account")
        has("Challenge account deleted. Your Health Connect data is unchanged.", "[Join the challenge]")
        assertTrue(phone.server.totals("Ann Lee").isEmpty())
    }

    @Test
    fun samplePreview() {
        phone.start()
        phone.press("Try a sample")
        // The sample starts with fixed totals; Add 500 steps raises both the month and today.
        has("Sample Walker (public)", "Sample month: 94,500 steps", "Today: 6,500")
        phone.press("Add 500 steps")
        has("Sample month: 95,000 steps", "Today: 7,000")
        phone.press("Leave sample")
        has("[Join the challenge]")
        assertFalse("Sample Walker" in phone.screen())
    }

    @Test
    fun aRestartKeepsTheSessionAndDropsATamperedToken() {
        val token = joined().app.store.token
        // A new AppModel is built only from what the session stored.
        val restarted = AppModel(phone.app).state.value
        assertEquals(token, SecureSession(phone.app).token)
        assertTrue(restarted.connected && !restarted.paused)
        assertEquals(phone.app.store.lastNotice, restarted.notice)
        assertNotNull(restarted.lastSync)
        val prefs = phone.app.getSharedPreferences("hallway_hoofers", 0)
        // Altering the end of the stored credential leaves it unreadable, so the session reports
        // no token and uploads off.
        prefs.edit().putString("credential", prefs.getString("credential", "")!!.dropLast(4) + "AAA=").commit()
        assertNull(SecureSession(phone.app).token)
        assertFalse(SecureSession(phone.app).uploadsEnabled)
    }
}
