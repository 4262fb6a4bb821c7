/*
 * Health Connect state from access: usable, provider update required, or unavailable.
 */
package com.obravel.hallwayhoofers

enum class Availability {
    AVAILABLE,
    INSTALL_REQUIRED,
    UNAVAILABLE,
}
