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

/**
 * Always reports demo mode and never has an ad ready or enabled. Load, show and enable calls do
 * nothing; only the ID and last page content are kept.
 */
class PlaceholderMediationManager(
    private val managerId: String
) : MediationManager {
    private var lastPageAdContent: LastPageAdContent? = null
    /**
     * Real event instances let listeners subscribe, but this class never fires them.
     */
    private val onAdLoadEvent = CASEvent<AdLoadCallback>()
    private val onStatusChanged = CASEvent<AdStatusListener>()

    override fun isDemoAdMode(): Boolean = true

    override fun isInterstitialReady() = false

    override fun isRewardedAdReady() = false

    override fun isEnabled(type: AdType) = false

    override fun getLastPageAdContent() = lastPageAdContent

    override fun getInternalRef(type: AdType, primaryAsset: Boolean, size: AdSize?): Any? = null

    override fun getManagerID() = managerId

    override fun isFullscreenAdVisible() = false

    override fun loadInterstitial() = Unit

    override fun loadRewardedAd() = Unit

    override fun setEnabled(type: AdType, enable: Boolean) = Unit

    override fun setLastPageAdContent(content: LastPageAdContent?) {
        lastPageAdContent = content
    }

    override fun enableAppReturnAds(callback: AdCallback) = Unit
    override fun disableAppReturnAds() = Unit

    override fun skipNextAppReturnAds() = Unit

    override fun showInterstitial(activity: Activity, callback: AdCallback?) = Unit
    override fun showRewardedAd(activity: Activity, callback: AdCallback?) = Unit

    override fun getOnAdLoadEvent(): CASEvent<AdLoadCallback> = onAdLoadEvent

    override fun getOnStatusChanged(): CASEvent<AdStatusListener> = onStatusChanged
}
