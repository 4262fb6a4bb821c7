/*
 * Records one day's step count together with when it was sampled.
 */
package com.obravel.hallwayhoofers

data class StepDay(
    val date: String,
    val steps: Long,
    val sampledAt: String
)
