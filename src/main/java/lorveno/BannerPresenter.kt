/*
 * Keeps one banner mediation agent tied to a BannerViewImpl container. attach moves the agent's
 * view into the container and resumes it, hide pauses and hides it, and destroy unhooks the
 * listeners and disposes the ad on CASHandler. The presenter registers itself as the agent's
 * content listener when it is built, so impression and click handling runs through the
 * BaseAdPresenter flags.
 */
package lorveno

import android.view.View
import ads.integration.removeFromParent
import ads.mediation.AdRequestManager
import ads.mediation.MediationAgentListener
import com.velvovik.basement.CASHandler
import com.velvovik.internal.impl.BannerViewImpl
import com.velvovik.sdk.mediation.MediationAgent
import com.velvovik.sdk.mediation.MediationBannerAgent

internal class BannerPresenter(
    val agent: MediationBannerAgent,
    controller: AdRequestManager
) : BaseAdPresenter(controller, null) {

    init {
        agent.contentListener = this
    }

    fun setLoadListener(listener: MediationAgentListener?) {
        agent.loadListener = listener
    }

    fun hide(container: BannerViewImpl) {
        // An already GONE view means the agent is hidden, so the pause and the child removal are
        // both skipped.
        agent.getView()?.apply {
            if (visibility == View.GONE) return
        }
        try {
            agent.log("Hidden agent", true)
            agent.pause()
        } catch (error: Throwable) {
            agent.warning("Exception on pause: $error")
        }

        agent.getView()?.visibility = View.GONE

        try {
            container.removeAllViewsInLayout()
        } catch (error: Throwable) {
            agent.warning("Remove all child: $error")
        }
    }

    fun destroy() {
        // Listeners are cleared right away so no further events reach this presenter, while
        // disposal is posted to CASHandler to run later.
        callback = null
        agent.loadListener = null
        agent.contentListener = null

        CASHandler.post {
            agent.safeDisposeAd()
        }
    }

    fun isRefreshPaused(): Boolean = agent.refreshPaused.get()

    fun isRefreshable() = agent.refreshable

    fun completeImpression() {
        try {
            agent.impressionComplete()
        } catch (error: Throwable) {
            agent.warning("Impression complete: $error")
        }
    }

    fun recordCurrentImpression() = recordImpression(agent)

    fun attach(container: BannerViewImpl): Boolean {
        val bannerView = agent.getView()
        // Returns false without changes when there is no view or the container size differs from
        // the agent size.
        if (bannerView == null) {
            agent.warning("Attached banner view are null")
            return false
        }
        if (container.size != agent.size) {
            agent.warning("Size not match with required: ${container.size}")
            return false
        }

        // A view that already sits inside this container is left alone and the call returns true.
        if (bannerView.parent != container) {
            bannerView.removeFromParent()
            try {
                container.removeAllViews()
            } catch (error: Throwable) {
                agent.warning("Remove all child: $error")
            }
            try {
                bannerView.visibility = View.VISIBLE
                container.addView(bannerView)
                agent.resume()

                // Only the first attach reports a show and tracks TryShow. Re-attaching after hide
                // only logs, because reportShown sets the displayed flag once.
                if (isShown()) {
                    agent.log("Shown")
                } else {
                    reportShown(agent)
                    trackEvent("TryShow", agent)
                }
            } catch (error: Throwable) {
                agent.warning("Attach banner view: $error")
                // On any failure the container is asked to load the next ad and false is returned.
                container.loadNextAd()
                return false
            }
        }

        return true
    }

    override fun onClick(agent: MediationAgent) {
        // A click records the impression first if it was not yet completed.
        recordImpression(this.agent)
        super.onClick(agent)
    }
}
