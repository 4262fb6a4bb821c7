package com.obravel.hallwayhoofers

/**
 * The profile to show (null when none was fetched), the days that were sent and the notice for the user.
 */
data class SyncOutcome(val profile: Profile?, val days: List<StepDay>, val message: String)
