/*
 * Reads daily step totals from Health Connect once the SDK is usable and reading steps is allowed.
 * access reports whether the provider is usable, whether step reading is granted, whether
 * background reading is supported, and whether it is granted. recentDays calls access first and
 * throws UserIssue if steps are not allowed. It then aggregates one total per Challenge day
 * window, and every returned day carries a stamp from one shared clock reading.
 */
package com.obravel.hallwayhoofers

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant

class AndroidHealth(private val context: Context) : HealthSource {
    private fun client() = HealthConnectClient.getOrCreate(context)

    override suspend fun access(): HealthAccess {
        val status = HealthConnectClient.getSdkStatus(context)
        if (status != HealthConnectClient.SDK_AVAILABLE) {
            // Only the provider-update status maps to INSTALL_REQUIRED; every other status that is
            // not available reports UNAVAILABLE.
            return HealthAccess(if (status == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED) Availability.INSTALL_REQUIRED else Availability.UNAVAILABLE)
        }
        val healthClient = client()
        val granted = healthClient.permissionController.getGrantedPermissions()
        val featureAvailable = healthClient.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) ==
            HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        return HealthAccess(
            Availability.AVAILABLE,
            STEPS in granted,
            featureAvailable,
            BACKGROUND in granted,
        )
    }

    override suspend fun recentDays(): List<StepDay> {
        val current = access()
        if (!current.steps) throw UserIssue("Allow Steps in Health Connect to read your step totals.")
        val client = client()
        val now = Instant.now()
        // A window that has no aggregated total is dropped, so fewer than seven days can come
        // back.
        return Challenge.windows(now).mapNotNull { day ->
            val steps = client.aggregate(
                AggregateRequest(
                    metrics = setOf(StepsRecord.COUNT_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(day.start, day.end),
                ),
            )[StepsRecord.COUNT_TOTAL] ?: return@mapNotNull null
            StepDay(day.date, steps, Challenge.stamp(now))
        }
    }

    companion object {
        const val PROVIDER = "com.google.android.apps.healthdata"
        const val BACKGROUND = HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND
        /**
         * Compared against the granted permission strings returned in access.
         */
        val STEPS = HealthPermission.getReadPermission(StepsRecord::class)
    }
}
