package com.obravel.hallwayhoofers.stubs

import android.content.Context
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.lang.reflect.Proxy
import java.time.Instant
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Health Connect, the phone's health data service, which Robolectric lacks. It shadows
 * HealthConnectClient's factory so the app's calls into the real client library reach a client that
 * holds step records and answers from them. Permissions are the app's health permissions that the
 * phone has granted (Robolectric's grantPermissions).
 */
@Implements(HealthConnectClient.Companion::class, isInAndroidSdk = false)
class ShadowHealthConnect {
    /**
     * Ignores both arguments and returns the settable sdkStatus, whereas the library asks the
     * device about the installed provider.
     */
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = sdkStatus

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient {
        check(sdkStatus == HealthConnectClient.SDK_AVAILABLE) { "Health Connect is not available" }
        // The client answers only these three calls, and any other call, such as reading or
        // inserting records, throws UnsupportedOperationException. Every permission controller
        // call, not just the granted-permissions query, returns the granted set, and every feature
        // except background reading reports unavailable.
        return proxy(HealthConnectClient::class.java) { name, args ->
            when (name) {
                "getPermissionController" -> proxy(PermissionController::class.java) { _, _ -> granted(context) }
                "getFeatures" -> proxy(HealthConnectFeatures::class.java) { _, feature ->
                    if (feature[0] == HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) backgroundFeature
                    else HealthConnectFeatures.FEATURE_STATUS_UNAVAILABLE
                }
                "aggregate" -> aggregate(args[0] as AggregateRequest)
                else -> throw UnsupportedOperationException(name)
            }
        }
    }

    private fun granted(context: Context): Set<String> =
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
            .filter { it.startsWith("android.permission.health.") && context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
            .toSet()

    // The request's time range is internal to the library, so it is read by reflection.
    private fun aggregate(request: AggregateRequest): AggregationResult {
        val range = AggregateRequest::class.java.getDeclaredField("timeRangeFilter").apply { isAccessible = true }.get(request) as TimeRangeFilter
        val inRange = records.filter { it.startTime >= range.startTime && it.startTime < range.endTime }
        val totals = if (inRange.isEmpty()) emptyMap() else mapOf(StepsRecord.COUNT_TOTAL.metricKey to inRange.sumOf { it.count })
        return AggregationResult(totals, emptyMap(), emptySet())
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> proxy(type: Class<T>, answer: (String, Array<out Any?>) -> Any?): T =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> answer(method.name, args.orEmpty()) } as T

    companion object {
        var sdkStatus = HealthConnectClient.SDK_AVAILABLE
        var backgroundFeature = HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        val records = mutableListOf<StepsRecord>()

        /** A shadow's state outlives a test, so each run starts with this (Phone calls it). */
        fun reset() {
            sdkStatus = HealthConnectClient.SDK_AVAILABLE
            backgroundFeature = HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
            records.clear()
        }

        fun addSteps(start: Instant, count: Long) {
            records += StepsRecord(start, null, start.plusSeconds(60), null, count, Metadata.manualEntry())
        }
    }
}
