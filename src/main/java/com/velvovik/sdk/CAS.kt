package com.velvovik.sdk

import android.app.Activity
import android.app.Application
import ads.integration.IntegrationChecker
import com.velvovik.basement.CASHandler
import com.velvovik.internal.impl.AdsSettingsImpl
import com.velvovik.internal.impl.ManagerBuilderImpl
import com.velvovik.sdk.mediation.ContextService
import kotlin.ReplaceWith
import kotlin.jvm.JvmStatic

/**
 * Single process-wide entry point. Settings and targeting options are created once and shared by
 * every manager built here.
 */
object CAS {

    /**
     * JvmStatic lets Java callers read this as a static getter on CAS instead of going through
     * CAS.INSTANCE.
     */
    @JvmStatic
    val settings: AdsSettings = AdsSettingsImpl()

    @JvmStatic
    val targetingOptions = TargetingOptions()

    /**
     * Provides access to single instance of MediationManager.
     * Initialised after the SDK initialization.
     */
    @JvmStatic
    var manager: MediationManager? = null
        /**
         * Only SDK code can assign this. It stays null until initialization creates a manager, so
         * callers must check for null.
         */
        internal set

    @JvmStatic
    fun buildManager(): ManagerBuilder {
        // Each call returns a new builder, so options set on one builder never carry over to
        // another.
        return ManagerBuilderImpl()
    }

    /**
     * The version of the SDK.
     */
    @JvmStatic
    val SDKVersion: String
        get() = "3.2.0-rc3"

    /**
     * Validates ad integration.
     * An error will be written to the log if the ad network SDK is missing or integrated incorrectly.
     * note: To start verification, the passed Activity must run in the full app already initialized CAS SDK
     */
    @JvmStatic
    fun validateIntegration(activity: Activity) {
        // The check is posted to CASHandler rather than run on the caller's thread. Results reach
        // the log after this returns.
        CASHandler.post(IntegrationChecker(activity))
    }

    /**
     * Every with* method returns the builder for chaining. One of the initialize overloads ends
     * the chain and yields the manager.
     */
    interface ManagerBuilder {

        /**
         * Set ad mediation application identifier.
         */
        fun withManagerId(managerId: String): ManagerBuilder

        /**
         * Set the CAS.AI ad account's identifier.
         */
        fun withCasId(casId: String): ManagerBuilder

        /**
         * The listener callback for capture result of SDK first initialization.
         */
        fun withCompletionListener(listener: InitializationListener): ManagerBuilder

        /**
         * Set the test ad mode.
         */
        fun withTestAdMode(test: Boolean): ManagerBuilder

        /**
         * Sets the User ID  with login credentials of the user.
         */
        fun withUserID(userID: String): ManagerBuilder

        /**
         * Sets the flow for requesting user consent before show any of Ads.
         */
        fun withConsentFlow(flow: ConsentFlow): ManagerBuilder

        /**
         * Sets the platform and version of the framework with which the SDK will be used.
         * ```
         * CAS.buildManager().withFramework("unity", "2021.2.1").initialize(this)
         * ```
         * - note: This method is for drop-in mediation solutions and internal use.
         */
        fun withFramework(name: String, version: String): ManagerBuilder

        /**
         * Sets the ad types to be used.
         */
        fun withAdTypes(vararg adTypes: AdType): ManagerBuilder

        /**
         * A combination of types of enabled count for FullScreen ads separated by an `OR` operator.
         * Constants are in [AdType] class.
         * - note: This method is for drop-in mediation solutions and internal use.
         */
        @Deprecated(
            message = "Use a new, more intuitive function to select Ad Types.",
            replaceWith = ReplaceWith(
                "this.withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded)",
                "com.velvovik.sdk.AdType"
            )
        )
        /**
         * Takes AdType constants combined with OR into one Int mask.
         */
        fun withEnabledAdTypes(adTypes: Int): ManagerBuilder

        /**
         * Set the additional things for ad networks,
         * see their documentation for possible options and their.
         */
        fun withMediationExtras(key: String, value: String): ManagerBuilder

        /**
         * Initialize the SDK with passed ContextService for Mediation
         * and create Manager.
         */
        fun initialize(contextService: ContextService): MediationManager

        /**
         * Initialize the SDK with passed Application for Mediation
         * and create Manager.
         */
        fun initialize(application: Application): MediationManager

        /**
         * Initialize the SDK with passed Activity for Mediation
         * and create Manager.
         */
        fun initialize(activity: Activity): MediationManager
    }
}
