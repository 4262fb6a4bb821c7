/*
 * Reports health access and recent daily totals; tests supply their own.
 */
package com.obravel.hallwayhoofers

/**
 * Where the app reads step totals; AndroidHealth reads them from Health Connect.
 */
interface HealthSource {
    suspend fun access(): HealthAccess
    suspend fun recentDays(): List<StepDay>
}
