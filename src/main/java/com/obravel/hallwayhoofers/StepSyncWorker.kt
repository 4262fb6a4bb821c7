/*
 * Runs one background sync through the application's shared engine. An IOException asks
 * WorkManager to retry, and any other exception escapes doWork.
 */
package com.obravel.hallwayhoofers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException

/**
 * The hourly work that BackgroundSync schedules; a network failure is retried with its backoff.
 */
class StepSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        (applicationContext as HoofersApplication).sync.sync(background = true)
        Result.success()
    } catch (_: IOException) {
        Result.retry()
    }
}
