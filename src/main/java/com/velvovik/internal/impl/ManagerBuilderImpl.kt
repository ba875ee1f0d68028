/*
 * Collects manager settings through chained setters and turns them into a MediationManager. Each
 * with… call stores one value on this builder and returns the builder. The Application and
 * Activity overloads of initialize wrap their argument in a CurrentActivityProvider and pass it to
 * the ContextService overload, which reads the stored fields. That overload returns a placeholder
 * outside the main process, resolves an empty manager ID, reuses a manager already known to
 * AdsCore under the same ID, or otherwise builds a MediationManagerImpl from this builder, so
 * settings should be applied before initialize.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.app.Application
import android.util.Log
import ads.integration.PlaceholderMediationManager
import com.velvovik.basement.CASUtilities
import com.velvovik.sdk.AdType
import com.velvovik.sdk.AdTypeFlags
import com.velvovik.sdk.CAS
import com.velvovik.sdk.ConsentFlow
import com.velvovik.sdk.InitialConfiguration
import com.velvovik.sdk.InitializationListener
import com.velvovik.sdk.MediationManager
import com.velvovik.sdk.mediation.ContextService
import session.AdapterRegistry
import session.AdsCore
import session.CurrentActivityProvider
import logging.buildMessage

internal class ManagerBuilderImpl : CAS.ManagerBuilder {

    var contextService: ContextService? = null
        private set

    var completionListener: InitializationListener? = null
        private set

    var testAdMode = false
        private set

    var frameworkName: String? = null
        private set

    var frameworkVersion: String? = null
        private set

    var consentFlow: ConsentFlow? = null
        private set

    var managerId: String = ""
        private set

    /**
     * Starts with every ad type enabled; withAdTypes and withEnabledAdTypes replace this mask
     * rather than adding to it.
     */
    var adTypeFlags: Int = AdTypeFlags.Everything
        private set

    var userId: String = ""
        private set

    val mediationExtras = HashMap<String, String>()

    /**
     * Reuses a context service already recorded by an earlier initialize call; otherwise it wraps
     * the application with no current activity.
     */
    override fun initialize(application: Application): MediationManager {
        val contextService = contextService
        return if (contextService != null) {
            initialize(contextService)
        } else {
            initialize(CurrentActivityProvider(application, null))
        }
    }

    /**
     * Resets the mask to zero and ORs in each type's flag, so passing two types enables only those
     * two, and passing none leaves the mask at 0.
     */
    override fun withAdTypes(vararg adTypes: AdType): CAS.ManagerBuilder {
        adTypeFlags = 0
        for (adType in adTypes) {
            adTypeFlags = adTypeFlags or adType.toFlag()
        }
        return this
    }

    override fun withCasId(casId: String): CAS.ManagerBuilder = withManagerId(casId)

    override fun withCompletionListener(listener: InitializationListener): CAS.ManagerBuilder = apply {
        completionListener = listener
    }

    override fun withConsentFlow(flow: ConsentFlow): CAS.ManagerBuilder = apply {
        this.consentFlow = flow
    }

    override fun withEnabledAdTypes(flags: Int): CAS.ManagerBuilder = apply {
        adTypeFlags = flags
    }

    override fun withFramework(name: String, version: String): CAS.ManagerBuilder = apply {
        frameworkName = name
        frameworkVersion = version
    }

    override fun withManagerId(managerId: String): CAS.ManagerBuilder = apply {
        this.managerId = managerId
    }

    override fun withMediationExtras(key: String, value: String): CAS.ManagerBuilder = apply {
        mediationExtras[key] = value
    }

    override fun withTestAdMode(enabled: Boolean): CAS.ManagerBuilder = apply {
        testAdMode = enabled
    }

    override fun withUserID(userID: String): CAS.ManagerBuilder = apply {
        this.userId = userID
    }

    override fun initialize(activity: Activity): MediationManager {
        return initialize(CurrentActivityProvider(activity.application, activity))
    }

    override fun initialize(contextService: ContextService): MediationManager {
        val application = contextService.application
        // In a secondary process only the adapter registry is set up, and the placeholder carries
        // the current ID, even if it is empty, without notifying the completion listener.
        if (!CASUtilities.isMainProcess(application)) {
            AdapterRegistry.init(application)
            return PlaceholderMediationManager(managerId)
        }
        // Stored before the ID checks, so the context service is kept even when an empty ID leads
        // to the error path.
        this.contextService = contextService
        AdsCore.setContextService(contextService)
        // An empty ID becomes "demo" in test mode. Otherwise a registered listener receives an
        // error configuration holding a placeholder named "Invalid", and without a listener the
        // call throws.
        if (managerId.isEmpty()) {
            if (testAdMode) {
                managerId = "demo"
            } else if (completionListener != null) {
                val errorText = "The CAS ID cannot be empty together. You can use BuildConfig.APPLICATION_ID to set CAS ID for your application."
                val placeholderManager = PlaceholderMediationManager("Invalid")
                completionListener?.onCASInitialized(
                    InitialConfiguration(errorText, placeholderManager, null, false)
                )
                return placeholderManager
            } else {
                throw RuntimeException("The CAS ID cannot be empty together. You can use BuildConfig.APPLICATION_ID to set CAS ID for your application.")
            }
        }
        // A second initialize with the same ID returns the existing manager instead of creating
        // another one.
        val existManager = AdsCore.getManager(managerId)
        if (existManager != null) {
            if (AdsCore.isDebugMode) {
                Log.d(
                    "CAS.AI", buildMessage("MediationManager with ID ")
                        .append(managerId).append(" already initialized").toString()
                )
            }

            // If the existing manager is already initialized, the listener is called at once;
            // otherwise it is queued on initEvents.
            completionListener?.let {
                if (existManager.isInitialized)
                    it.onCASInitialized(existManager.createConfiguration(null))
                else
                    existManager.initEvents.add(it)
            }
            return existManager
        }
        // The new manager takes this builder itself, so it reads the ID, flags, extras and
        // listener gathered above.
        return MediationManagerImpl(this)
    }
}
