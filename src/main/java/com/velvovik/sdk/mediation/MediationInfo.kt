/*
 * Describes one configured network placement and parses its settings, throwing JSONException when
 * parsing fails.
 */
package com.velvovik.sdk.mediation

import org.json.JSONException

interface MediationInfo {

    val label: String
    val net: String
    val identifier: String
    val lvl: Int
    val settings: String?

    @Throws(JSONException::class)
    fun readSettings(): MediationSettings
}
