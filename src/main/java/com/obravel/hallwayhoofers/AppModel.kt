/*
 * Holds the step-challenge screen state in a StateFlow and drives enrollment, refresh and upload,
 * sharing, pause, disconnect, deletion and a sample demo mode. The initial state is built from
 * values saved in app.store, and every later change goes through update, which replaces the whole
 * ScreenState. Network and Health Connect work runs through operation, which allows one action at
 * a time through the busy flag and turns failures into notices. When an action ends, operation
 * re-reads the token and lastSync from the store and replays any link that arrived while it was
 * busy. Sharing, disconnect and delete calls to the server run while holding app.sync.mutex.
 */
package com.obravel.hallwayhoofers

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class AppModel(application: Application) : AndroidViewModel(application) {
    /**
     * Construction throws ClassCastException unless the Application is a HoofersApplication.
     */
    private val app = application as HoofersApplication
    /**
     * Connected means a token is stored, and paused means uploads are disabled in the store, so
     * the screen matches saved settings after a restart.
     */
    private val mutable = MutableStateFlow(
        ScreenState(
            connected = app.store.token != null,
            paused = !app.store.uploadsEnabled,
            notice = app.store.lastNotice,
            lastSync = app.store.lastSync,
        ),
    )
    val state: StateFlow<ScreenState> = mutable.asStateFlow()
    /**
     * The draft fields are plain properties outside the StateFlow, so changing them emits no new
     * state. join reads them when it is called.
     */
    var draftCode = ""
    var draftName = ""
    var draftPublic = false
    var draftConsent = false
    /**
     * handleLink overwrites this with the link's consent version. Otherwise it stays at the
     * default.
     */
    private var draftVersion = Challenge.CONSENT_VERSION

    // Link received while an operation was running; handled once it finishes.
    private var queuedLink: String? = null

    /**
     * block receives the current state and returns a modified copy. Callers change only the fields
     * they name.
     */
    private fun update(block: (ScreenState) -> ScreenState) { mutable.value = block(mutable.value) }

    // Runs one action at a time, turning failures into a user-facing notice.
    private fun operation(action: suspend () -> Unit) {
        // A second call while busy is dropped, not queued. Only links are queued, through
        // handleLink.
        if (state.value.busy) return
        update { it.copy(busy = true, notice = "", error = false) }
        viewModelScope.launch {
            try {
                action()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (error is ApiException && error.status == 401) {
                    app.store.uploadsEnabled = false
                    BackgroundSync.schedule(app, false)
                }
                // ApiException and UserIssue messages are shown as they are. Other errors get
                // fixed text, so an IOException shows the connection message.
                val friendly = if (error is ApiException || error is UserIssue) error.message.orEmpty()
                else when (error) {
                    is SecurityException -> "Health Connect access changed. Review Steps permission and try again."
                    is IOException -> "Could not reach Valley Heights. Check your connection and tap Sync now."
                    else -> "This action could not finish. Please try again."
                }
                update { it.copy(paused = !app.store.uploadsEnabled, notice = friendly, error = true) }
            } finally {
                // This runs after both success and failure. It re-reads connected and lastSync
                // from the store because join and clearConnection change the token.
                update { it.copy(busy = false, connected = app.store.token != null, lastSync = app.store.lastSync) }
                val pending = queuedLink
                // The queued link is cleared before it is handled so it is processed once. busy is
                // already false here, so handleLink acts on it instead of queueing it again.
                queuedLink = null
                pending?.let { handleLink(it) }
            }
        }
    }

    fun notice(message: String, error: Boolean = false) = update { it.copy(notice = message, error = error) }
    /**
     * Both the demo check and the busy check keep a return to the foreground from starting a
     * refresh.
     */
    fun foreground() { if (!state.value.demo && !state.value.busy) refresh() }
    fun refresh() {
        if (state.value.demo) return
        operation { refreshInternal() }
    }

    private suspend fun refreshInternal() {
        // Old days are cleared first so that a failed load does not leave stale totals on screen.
        update { it.copy(recentDays = emptyList(), lastRefreshed = null) }
        val access = app.health.access()
        update { it.copy(access = access) }
        // Days are read only when Steps access is granted. An empty result shows a prompt to
        // connect a step source.
        val days = if (access.steps) {
            app.health.recentDays().also { loaded ->
                update { it.copy(recentDays = loaded, lastRefreshed = Instant.now(), healthNote = if (loaded.isEmpty()) "No step data yet. Connect a step source in Health Connect, then refresh." else "Steps from Health Connect • Pacific Time") }
            }
        } else {
            emptyList<StepDay>().also {
                update { current -> current.copy(healthNote = when (access.availability) { Availability.AVAILABLE -> "Allow Steps to see your totals on this phone."; Availability.INSTALL_REQUIRED -> "Install or update Health Connect to read steps."; Availability.UNAVAILABLE -> "Health Connect is unavailable on this device or profile." }) }
            }
        }
        // Scheduling comes before the token check, so background work is also switched off when no
        // one is connected.
        schedule(access)
        // Without a token, refresh ends after the local Health Connect data.
        val token = app.store.token ?: return
        // When Steps access is missing or uploads are paused, only the profile is fetched and
        // nothing is uploaded. The notice says which of the two applies.
        if (!access.steps || !app.store.uploadsEnabled) {
            val profile = app.api.profile(token)
            update { it.copy(profile = profile, notice = if (!app.store.uploadsEnabled) app.store.lastNotice.ifBlank { "Step sharing is paused on this phone." } else "Allow Steps, then tap Sync now.") }
            return
        }
        // The days just read are passed on as preparedDays. A null profile in the result keeps the
        // profile already shown.
        val result = app.sync.sync(preparedDays = days)
        update { it.copy(profile = result.profile ?: it.profile, notice = result.message) }
    }

    /**
     * Background sync is enabled only when all five conditions hold. For example, a connected user
     * without background permission gets schedule(false).
     */
    private fun schedule(access: HealthAccess) = BackgroundSync.schedule(app, app.store.token != null && app.store.uploadsEnabled && access.steps && access.backgroundSupported && access.backgroundGranted)
    fun showEnrollment() { if (!state.value.busy && !state.value.connected) update { it.copy(enrolling = true) } }
    fun cancelEnrollment() { draftConsent = false; update { it.copy(enrolling = false, notice = "") } }
    fun handleLink(value: String) {
        // Only the latest link is kept; a later link replaces an earlier queued one.
        if (state.value.busy) { queuedLink = value; return }
        if (app.store.token != null) return notice("A participant is already connected. Disconnect before using another code.", true)
        val parsed = EnrollmentLinks.parse(value) ?: return notice("This enrollment link is incomplete or invalid. Ask staff for a new code.", true)
        draftCode = parsed.code; draftName = parsed.name; draftPublic = parsed.public; draftVersion = parsed.consentVersion
        // Consent is reset so every new link needs fresh agreement.
        draftConsent = false; update { it.copy(enrolling = true, notice = "Review your details and step-sharing consent.", error = false, demo = false, profile = null) }
    }

    fun join() {
        if (state.value.demo || app.store.token != null) return
        val parsed = EnrollmentLinks.parse(draftCode) ?: return notice("Enter the full 20-character enrollment code or staff link.", true)
        if (!EnrollmentLinks.validName(draftName)) return notice("Enter a short display name (up to 80 bytes).", true)
        if (!draftConsent) return notice("Agree to send daily step totals to join the challenge.", true)
        if (!state.value.access.steps) return notice("Connect Health Connect and allow Steps first.", true)
        // If draftCode normalizes as a bare code, draftVersion is used, which comes from an
        // earlier link or the default. If a full staff link was pasted, normalizeCode gives null
        // and that link's consent version is used.
        val enrollment = Enrollment(parsed.code, draftName.trim(), draftPublic, if (EnrollmentLinks.normalizeCode(draftCode) == null) parsed.consentVersion else draftVersion)
        operation {
            // Access is checked again inside the operation because the value in state may be
            // stale.
            val access = app.health.access(); if (!access.steps) throw UserIssue("Allow Steps in Health Connect first.")
            app.store.prepare()
            val result = app.api.enroll(enrollment)
            // The token is saved before the state update, so the finally block in operation sees
            // connected as true.
            app.store.token = result.token; app.store.uploadsEnabled = true; app.store.lastNotice = ""
            draftCode = ""; draftConsent = false
            update { it.copy(connected = true, paused = false, profile = result.profile, enrolling = false, notice = "Joined the Valley Heights challenge.") }
            // A failed first refresh does not undo the join. It shows this softer notice in place
            // of operation's error handling.
            try { refreshInternal() } catch (error: CancellationException) { throw error } catch (_: Exception) { notice("Joined successfully. Steps have not synced yet; tap Sync now to retry.", true) }
        }
    }

    fun setPublic(value: Boolean) {
        if (state.value.demo) return
        // A loaded profile is required because its consent version is sent with the sharing
        // change.
        val token = app.store.token ?: return; val profile = state.value.profile ?: return
        operation {
            val updated = app.sync.mutex.withLock { app.api.sharing(token, value, profile.consentVersion) }
            update { it.copy(profile = updated, notice = if (value) "Public sharing is on." else "Your results are private.") }
        }
    }

    fun togglePause() {
        if (state.value.demo || app.store.token == null) return
        if (app.store.uploadsEnabled) {
            // Pausing is local and immediate, with no server call. lastNotice is saved so the
            // initial state shows it again after a restart.
            app.store.uploadsEnabled = false; BackgroundSync.schedule(app, false)
            app.store.lastNotice = "Step sharing is paused on this phone. Previously shared results remain on the challenge."
            update { it.copy(paused = true, notice = app.store.lastNotice) }
        } else {
            app.store.uploadsEnabled = true; app.store.lastNotice = ""
            // Resuming calls refresh, which uploads. If an operation is running, that refresh is
            // dropped by the busy guard.
            update { it.copy(paused = false) }; refresh()
        }
    }

    fun disconnect() {
        if (state.value.demo) { exitDemo(); return }
        if (state.value.busy) return
        // Uploads stop before the server call, so background work is off even if the disconnect
        // request fails.
        app.store.uploadsEnabled = false; BackgroundSync.schedule(app, false)
        operation {
            val deleted = app.sync.mutex.withLock {
                // With no stored token, the removal counts as confirmed.
                val token = app.store.token ?: return@withLock true
                // A server failure becomes false. The local connection is still cleared, and the
                // notice asks the user to contact staff.
                try { app.api.disconnect(token) } catch (error: CancellationException) { throw error } catch (_: Exception) { false }
            }
            clearConnection()
            notice(if (deleted) "Challenge disconnected on this phone." else "Disconnected on this phone. Valley Heights could not confirm removal from public sharing; ask staff to remove it.", !deleted)
        }
    }

    fun deleteAccount() {
        if (state.value.demo || state.value.busy) return
        val token = app.store.token ?: return
        app.store.uploadsEnabled = false; BackgroundSync.schedule(app, false)
        // This is set first so that, if deletion fails, the saved paused notice tells the user to
        // retry. The token stays stored, which makes a retry possible.
        app.store.lastNotice = "Step sharing is paused. If deletion failed, retry Delete challenge account."
        operation {
            val deleted = app.sync.mutex.withLock { app.api.delete(token) }
            if (!deleted) throw UserIssue("The server did not confirm deletion. Please try again.")
            clearConnection()
            notice("Challenge account deleted. Your Health Connect data is unchanged.")
        }
    }

    private fun clearConnection() {
        // Paused is shown as false because no participant remains connected.
        app.store.token = null; app.store.uploadsEnabled = false; app.store.lastSync = null; app.store.lastNotice = ""
        draftCode = ""; draftName = ""; draftPublic = false; draftConsent = false
        update {
            it.copy(
                connected = false,
                paused = false,
                profile = null,
                lastSync = null,
                enrolling = false
            )
        }
    }

    fun beginDemo() {
        // Demo is only offered when no participant is connected. It changes nothing in the store.
        if (state.value.connected || state.value.busy) return
        draftConsent = false
        update {
            it.copy(
                demo = true,
                enrolling = false,
                notice = "Sample preview — no health data is read or uploaded.",
                error = false,
                recentDays = emptyList(),
                lastRefreshed = null,
                profile = Profile(
                    "Sample Walker", true, true, true,
                    "Sample month", 94_500, 6_500, 10_200, 3_938,
                    3, listOf("50K month"), 6
                ),
            )
        }
    }

    fun addSampleSteps() {
        if (!state.value.demo) return
        // Adds 500 to both totals, counting a null today total as 0, so null becomes 500. If no
        // profile is loaded, it stays null.
        update {
            it.copy(profile = it.profile?.copy(
                monthSteps = it.profile.monthSteps + 500,
                todaySteps = (it.profile.todaySteps ?: 0L) + 500
            ))
        }
    }

    fun exitDemo() {
        update {
            it.copy(
                demo = false,
                profile = null,
                recentDays = emptyList(),
                lastRefreshed = null,
                notice = ""
            )
        }
        // demo is already false here, so refresh runs and loads real data in place of the sample.
        refresh()
    }
}
