/*
 * Builds the whole screen in code and rebuilds it on every AppModel state it collects while
 * started. Every button, toggle and field only calls AppModel, and the new state comes back
 * through that same collection. The ViewModelStore is handed across configuration changes by hand,
 * so one AppModel outlives rotation. Links arrive as VIEW intents and wait until onResume. Health
 * Connect requests end in a refresh whatever the user chose.
 */
package com.obravel.hallwayhoofers

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.core.widget.doAfterTextChanged
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The app's one screen, built in code: it shows AppModel.state and hands each control to AppModel.
 */
class MainActivity : Activity(), ViewModelStoreOwner {
    // Kept across a configuration change and cleared only when the screen really finishes.
    override val viewModelStore: ViewModelStore by lazy { lastNonConfigurationInstance as? ViewModelStore ?: ViewModelStore() }
    private lateinit var model: AppModel
    private lateinit var content: LinearLayout
    /**
     * Runs on the main thread; cancelled in onDestroy.
     */
    private val scope = MainScope()
    /**
     * The collector exists only between onStart and onStop, so a hidden screen rebuilds no views.
     */
    private var watching: Job? = null
    /**
     * Holds a link from a VIEW intent until the next onResume passes it on.
     */
    private var link: String? = null
    /**
     * JobsTest expects 18:00Z on Dec 1 to read "Dec 1, 10:00 AM" in the challenge zone.
     */
    private val time = DateTimeFormatter.ofPattern("MMM d, h:mm a").withZone(Challenge.zone)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because the store is retained, a recreated activity gets back the same AppModel.
        model = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[AppModel::class.java]
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(content) })
        keepLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        keepLink(intent)
    }

    private fun keepLink(intent: Intent?) {
        // Other intents leave a link that is still waiting untouched.
        if (intent?.action == Intent.ACTION_VIEW) link = intent.dataString
    }

    override fun onStart() {
        super.onStart()
        watching = scope.launch { model.state.collect { show(it) } }
    }

    override fun onResume() {
        super.onResume()
        model.foreground()
        // Handed on after the foreground refresh starts, so AppModel keeps it until that refresh ends.
        link?.let { model.handleLink(it) }
        // Cleared so a later resume does not pass the same link again.
        link = null
    }

    override fun onStop() {
        watching?.cancel()
        super.onStop()
    }

    /**
     * The next instance picks this store up in the viewModelStore initializer.
     */
    override fun onRetainNonConfigurationInstance(): Any = viewModelStore

    override fun onDestroy() {
        scope.cancel()
        // On a configuration change the store is kept for the next instance, so its AppModel
        // survives.
        if (!isChangingConfigurations) viewModelStore.clear()
        super.onDestroy()
    }

    // From Android 14 on, the contract's intent asks for runtime permissions; before, it opens Health Connect.
    private fun allowHealth() {
        val intent = PermissionController.createRequestPermissionResultContract()
            .createIntent(this, setOf(AndroidHealth.STEPS, AndroidHealth.BACKGROUND))
        // If the intent carries a permission list, that list is requested directly; otherwise the
        // intent itself is started. Both paths lead to a callback below.
        intent.getStringArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS)?.let { requestPermissions(it, HEALTH) }
            ?: startActivityForResult(intent, HEALTH)
    }

    /**
     * The request code and grant results are ignored; refresh reads access again from Health
     * Connect.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) = model.refresh()

    @Deprecated("Activity result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = model.refresh()

    /**
     * Each call throws away every view and builds new ones, so no control keeps state of its own.
     * Typed text and checks live in AppModel's drafts.
     */
    private fun show(state: ScreenState) {
        content.removeAllViews()
        val idle = !state.busy
        if (state.busy) text("Working…")
        if (state.notice.isNotEmpty()) text(state.notice, state.error)
        text(state.healthNote)
        when (state.access.availability) {
            // With steps granted but background supported and denied, the button stays, as
            // JobsTest checks.
            Availability.AVAILABLE -> if (!state.access.steps || (state.access.backgroundSupported && !state.access.backgroundGranted)) {
                button("Allow Steps", idle) { allowHealth() }
            }
            Availability.INSTALL_REQUIRED -> button("Install or update Health Connect") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${AndroidHealth.PROVIDER}")))
            }
            Availability.UNAVAILABLE -> Unit
        }
        // Uses the default locale's grouping: 1200 reads "1,200" in English.
        state.recentDays.forEach { text("${it.date}: ${"%,d".format(it.steps)} steps") }
        state.lastRefreshed?.let { text("Read ${time.format(it)}") }
        // lastSync is kept as an ISO-8601 instant string; Instant.parse throws if it is not.
        state.lastSync?.let { text("Last sync ${time.format(Instant.parse(it))}") }
        state.profile?.let { profile ->
            text(
                "${profile.name} (${if (profile.public) "public" else "private"})\n" +
                    "${profile.monthLabel}: ${"%,d".format(profile.monthSteps)} steps\n" +
                    "Today: ${profile.todaySteps?.let { "%,d".format(it) } ?: "—"}\n" +
                    "Best day: ${"%,d".format(profile.best)} • Average: ${"%,d".format(profile.average)} a day\n" +
                    "Rank: ${profile.rank?.let { "#$it" } ?: "—"}\n" +
                    "Badges: ${profile.badges.joinToString().ifEmpty { "none yet" }}\n" +
                    "${profile.daysRemaining} days remaining",
            )
        }
        when {
            // Branches are tried in order, so sample mode hides the connected and enrollment
            // controls.
            state.demo -> {
                // The sample buttons are not disabled while busy.
                button("Add 500 steps") { model.addSampleSteps() }
                button("Leave sample") { model.exitDemo() }
            }
            state.connected -> {
                button("Sync now", idle) { model.refresh() }
                // Stays disabled until a profile exists to read public from.
                toggle(Switch(this), "Public sharing", state.profile?.public == true, idle && state.profile != null) { model.setPublic(it) }
                button(if (state.paused) "Resume sharing" else "Pause sharing", idle) { model.togglePause() }
                button("Disconnect", idle) { model.disconnect() }
                button("Delete challenge account", idle) { model.deleteAccount() }
            }
            state.enrolling -> {
                // Values come from AppModel's drafts, so a rebuilt field shows what was typed.
                field("Enrollment code or staff link", model.draftCode) { model.draftCode = it }
                field("Display name", model.draftName) { model.draftName = it }
                toggle(CheckBox(this), "Show my results publicly", model.draftPublic, idle) { model.draftPublic = it }
                toggle(CheckBox(this), "I agree to send my daily step totals to the challenge", model.draftConsent, idle) { model.draftConsent = it }
                button("Join", idle) { model.join() }
                button("Cancel", idle) { model.cancelEnrollment() }
            }
            else -> {
                button("Join the challenge", idle) { model.showEnrollment() }
                button("Try a sample", idle) { model.beginDemo() }
                button("Refresh", idle) { model.refresh() }
            }
        }
    }

    private fun text(value: String, error: Boolean = false) = content.addView(TextView(this).apply {
        text = value
        if (error) setTextColor(Color.rgb(0xB0, 0x00, 0x20))
    })

    private fun button(label: String, enabled: Boolean = true, action: () -> Unit) = content.addView(Button(this).apply {
        text = label
        isEnabled = enabled
        setOnClickListener { action() }
    })

    private fun toggle(view: CompoundButton, label: String, checked: Boolean, enabled: Boolean, set: (Boolean) -> Unit) = content.addView(view.apply {
        text = label
        isChecked = checked
        isEnabled = enabled
        // Attached after isChecked is set, so a rebuild does not echo the old value back into
        // AppModel.
        setOnCheckedChangeListener { _, value -> set(value) }
    })

    private fun field(hint: String, value: String, set: (String) -> Unit) = content.addView(EditText(this).apply {
        this.hint = hint
        setText(value)
        // Added after setText for the same reason: filling a rebuilt field does not call set.
        doAfterTextChanged { set(it.toString()) }
    })

    private companion object {
        // The one request code used by both permission paths; neither callback checks it.
        const val HEALTH = 1
    }
}
