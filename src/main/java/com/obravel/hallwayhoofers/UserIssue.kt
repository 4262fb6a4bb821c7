package com.obravel.hallwayhoofers

/**
 * A failure whose message is written for the user and shown as it is.
 */
class UserIssue(message: String) : Exception(message)
