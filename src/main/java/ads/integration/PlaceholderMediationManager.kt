/*
 * Implements MediationManager without any ads. It reports demo mode and nothing ready, enabled or
 * visible, returns null references, and ignores every load, show and app-return call. Only
 * managerID carries data, echoing the id it was built with. The two events are new instances that
 * nothing here fires.
 */
package ads.integration

import android.app.Activity
import com.velvovik.basement.CASEvent
import com.velvovik.sdk.AdCallback
import com.velvovik.sdk.AdLoadCallback
import com.velvovik.sdk.AdSize
import com.velvovik.sdk.AdStatusListener
import com.velvovik.sdk.AdType
import com.velvovik.sdk.LastPageAdContent
import com.velvovik.sdk.MediationManager

class PlaceholderMediationManager(
    private val managerId: String
) : MediationManager {
    /**
     * The property is settable but never read here, and it starts null.
     */
    override var lastPageAdContent: LastPageAdContent? = null
    override val onAdLoadEvent = CASEvent<AdLoadCallback>()
    override val onStatusChanged = CASEvent<AdStatusListener>()

    override val isDemoAdMode = true

    override val isInterstitialReady = false

    override val isRewardedAdReady = false

    /**
     * This returns false for every type, including null, and setEnabled does not change it.
     */
    override fun isEnabled(type: AdType?) = false

    override fun getInternalRef(type: AdType?, primaryAsset: Boolean, size: AdSize?): Any? = null

    override val managerID get() = managerId

    override val isFullscreenAdVisible = false

    override fun loadInterstitial() = Unit

    override fun loadRewardedAd() = Unit

    override fun setEnabled(type: AdType?, enable: Boolean) = Unit

    override fun enableAppReturnAds(callback: AdCallback?) = Unit
    override fun disableAppReturnAds() = Unit

    override fun skipNextAppReturnAds() = Unit

    override fun showInterstitial(activity: Activity?, callback: AdCallback?) = Unit
    override fun showRewardedAd(activity: Activity?, callback: AdCallback?) = Unit
}
