/*
 * Callback pair reporting whether a mediation agent loaded or failed.
 */
package ads.mediation

import com.velvovik.sdk.mediation.MediationAgent

interface MediationAgentListener {

    fun onFailedToLoad(agent: MediationAgent)

    fun onLoaded(agent: MediationAgent)

}
