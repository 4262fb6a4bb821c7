/*
 * Builds each shared service once, on first use, from the application itself. SyncEngine gets the
 * same server client, health reader and store, so activities and workers that reach the
 * application share one instance of each.
 */
package com.obravel.hallwayhoofers

import android.app.Application
import androidx.work.Configuration

/**
 * Holds the app's single store, Health Connect reader, server client and sync engine. WorkManager is
 * initialised on demand from here.
 */
class HoofersApplication : Application(), Configuration.Provider {
    val store by lazy { SecureSession(this) }
    val health by lazy { AndroidHealth(this) }

    // The API_SETTING system property points the app at another server, such as one on this machine.
    val api by lazy { WordPressApi(System.getProperty(API_SETTING) ?: Challenge.API) }
    val sync by lazy { SyncEngine(api, health, store) }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    companion object {
        const val API_SETTING = "hallwayhoofers.api"
    }
}
