/*
 * Carries a numeric status along with the message of a failed API call.
 */
package com.obravel.hallwayhoofers

class ApiException(val status: Int, message: String) : Exception(message)
