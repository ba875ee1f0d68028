/*
 * Per-network privacy queries; a null result presumably means the status is unknown.
 */
package com.velvovik.sdk.mediation

public interface MediationPrivacy {

    public fun hasConsentGDPR(net: String?): Boolean?

    public fun isAppliesCOPPA(net: String?): Boolean?

    public fun isOutSaleCCPA(net: String?): Boolean?
}
