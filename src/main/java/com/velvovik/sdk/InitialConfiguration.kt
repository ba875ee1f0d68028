package com.velvovik.sdk

/**
 * Information provided by the Initial Configuration Server
 */
class InitialConfiguration internal constructor(
    /**
     * Error message of loaded with Initial Configuration.
     */
    val error: String?,

    /**
     * Current ad mediation manager by your app.
     */
    val manager: MediationManager,

    /**
     * Info about user country ISO 2 code Alpha.
     */
    val countryCode: String?,

    /**
     * Info about required user consent.
     */
    val isConsentRequired: Boolean
)
