/*
 * Defines the persisted session values: token, upload switch, last sync and notice.
 */
package com.obravel.hallwayhoofers

interface SessionStore {
    var token: String?
    var uploadsEnabled: Boolean
    var lastSync: String?
    var lastNotice: String
}
