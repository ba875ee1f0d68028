/*
 * Lets helper code read and store an IronSource ad's AdInfo and MediationInfo through one type,
 * whatever the ad format.
 */
package com.velvovik.adapters.ironsource

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.velvovik.sdk.mediation.MediationInfo

/**
 * An IronSource ad with the auction info of its last load or open, and the network info it
 * reports under when set.
 */
internal interface IronSourceAdHolder {
    var adInfo: AdInfo?
    var mediationInfo: MediationInfo?
}
