package com.obravel.hallwayhoofers.stubs

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.obravel.hallwayhoofers.AppModel
import com.obravel.hallwayhoofers.Challenge
import com.obravel.hallwayhoofers.HoofersApplication
import com.obravel.hallwayhoofers.MainActivity
import java.io.Closeable
import java.time.Instant
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Stand-in for the phone and the person holding it, on Robolectric: points the app at a loopback
 * challenge server, installs the keystore stand-in, puts steps in Health Connect, starts MainActivity
 * through HoofersApplication, reads the screen and presses its controls.
 */
class Phone(vararg codes: String) : Closeable {
    val server = ChallengeServer(codes.toList())
    val app = RuntimeEnvironment.getApplication() as HoofersApplication
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val model: AppModel get() = ViewModelProvider(activity)[AppModel::class.java]

    init {
        System.setProperty(HoofersApplication.API_SETTING, server.url)
        AndroidKeyStoreStandIn.install()
        ShadowHealthConnect.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** One Health Connect record a day, oldest first, the last one today. */
    fun walk(vararg steps: Long) = steps.forEachIndexed { index, count ->
        val day = Challenge.today().minusDays((steps.size - 1 - index).toLong())
        ShadowHealthConnect.addSteps(day.atStartOfDay(Challenge.zone).toInstant(), count)
    }

    fun start(link: String? = null): Phone {
        val intent = link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) } ?: Intent(Intent.ACTION_MAIN)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        return this
    }

    /** Waits until the running operation, network calls included, has finished on the main thread. */
    fun settle() {
        val until = Instant.now().plusSeconds(20)
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (!model.state.value.busy) return
            Thread.sleep(5)
        } while (Instant.now() < until)
        error("The app stayed busy")
    }

    fun views(): List<TextView> {
        fun withChildren(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { withChildren(view.getChildAt(it)) } else emptyList()
        return withChildren(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown }
    }

    fun screen(): String = views().joinToString("\n") {
        when (it) {
            is EditText -> "${it.hint}: ${it.text}"
            is CompoundButton -> "[${if (it.isChecked) "x" else " "}] ${it.text}"
            else -> if (it.isClickable) "[${it.text}]${if (it.isEnabled) "" else " (off)"}" else it.text.toString()
        }
    }

    fun press(label: String) {
        val view = views().firstOrNull { it.text.toString() == label && it !is EditText } ?: error("No \"$label\" on the screen:\n${screen()}")
        check(view.isEnabled) { "\"$label\" is off" }
        view.performClick()
        settle()
    }

    /** A link opened while the app is running: the system pauses the screen to hand it on. */
    fun open(link: String) {
        controller.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link))).resume()
        settle()
    }

    fun type(hint: String, text: String) {
        views().first { it is EditText && it.hint == hint }.setText(text)
    }

    override fun close() {
        if (this::controller.isInitialized) controller.pause().stop().destroy()
        server.close()
        WorkManagerTestInitHelper.closeWorkDatabase()
        System.clearProperty(HoofersApplication.API_SETTING)
    }
}
