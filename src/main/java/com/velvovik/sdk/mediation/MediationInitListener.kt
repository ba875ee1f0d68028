/*
 * Callback that receives a network's MediationAdapter once its initialization outcome is known.
 */
package com.velvovik.sdk.mediation

interface MediationInitListener {

    fun onMediationInitialized(wrapper: MediationAdapter)
}
