/*
 * Server's per-date status for one synced day.
 */
package com.obravel.hallwayhoofers

data class DayResult(val date: String, val status: String)
