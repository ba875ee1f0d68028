/*
 * Drives the test-mode ad screen for one IntegrationPageAgent, taken from FullscreenPresenter when
 * the activity is constructed. First creation adds the main page and reports the ad shown. The
 * close button finishes the activity, and the adapters button swaps in the adapter list on the
 * back stack. The checked state becomes the reward that is reported when the activity finishes.
 */
package com.velvovik.internal.integration

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import app.integration.IntegrationChecker
import app.integration.IntegrationPageAgent
import app.integration.IntegrationPageFragment
import com.velvovik.sdk.R
import lorveno.FullscreenPresenter

/**
 * The test-mode ad page. Hosts the main integration page and, from its adapters button, the
 * adapter list; tells the presented IntegrationPageAgent when it is shown, rewarded and closed.
 */
internal class IntegrationPageActivity : Activity(), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {
    /**
     * Read once, at construction. If the current agent isn't an IntegrationPageAgent this is null
     * and every agent callback is skipped.
     */
    private val agent = FullscreenPresenter.currentAgent as? IntegrationPageAgent
    private var intro = true
    private var rewarded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cas_ip_activity_integration_page)
        val close = findViewById<View>(R.id.btn_close)
        close.setOnClickListener(this)
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                .add(R.id.ip_fragment_container, IntegrationPageFragment()).commit()
            // Only on first creation, so a recreated activity doesn't report a second show.
            agent?.onAdShown()
        } else {
            // Recreated: no intro, so the close button is shown at once.
            intro = false
            close.visibility = View.VISIBLE
        }
    }

    fun getAgent(): IntegrationPageAgent? = agent

    fun getMediationChecker(): IntegrationChecker? = agent?.panel

    /** True when the intro animation is to run. */
    fun isIntroPending(): Boolean = intro

    override fun onClick(v: View) {
        if (v.id == R.id.btn_mediation_adapter) {
            // Added to the back stack, so back returns to the main page instead of closing.
            fragmentManager.beginTransaction()
                .replace(R.id.ip_fragment_container, app.integration.ui.IntegrationPageFragment())
                .addToBackStack(null).commit()
        } else {
            finish()
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        rewarded = isChecked
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a real finish reports, not destruction for recreation. Completion, when rewarded,
        // always comes before close.
        if (isFinishing) {
            if (rewarded) agent?.onAdCompleted()
            agent?.onAdClosed()
        }
    }
}
