/*
 * Renders a full-screen page from the agent that FullscreenPresenter currently holds, and reports
 * the page's life back to that agent. onCreate builds a vertical layout with a close button,
 * headline, optional image, ad text and an Open button, then reports the ad shown. The Open button
 * reports a click and launches a view intent for the destination. onDestroy reports the close and
 * drops the reference, so both callbacks only reach an agent that onCreate accepted.
 */
package com.velvovik.internal.lastpagead

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.lastpage.LastPageInterstitialAgent
import logging.logError
import lorveno.FullscreenPresenter
import session.AdsCore

/**
 * The last-page interstitial: shows the presented agent's content, opens its URL on tap and
 * reports shown, clicked and closed back to the agent.
 */
class LastPageActivity : Activity() {

    private var agent: LastPageInterstitialAgent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or differently typed agent ends the screen at once. The field stays null, so
        // onDestroy reports no close for it.
        val agent = FullscreenPresenter.currentAgent as? LastPageInterstitialAgent
        if (agent == null) {
            finish()
            return
        }
        this.agent = agent
        val content = agent.content
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(Button(this).apply {
            text = "X"
            setOnClickListener { finish() }
        })
        layout.addView(TextView(this).apply { text = content.headline })
        if (content.imageURL.isNotEmpty()) {
            val image = ImageView(this)
            layout.addView(image)
            // The image loads asynchronously into a view that is already in the layout, so the
            // page appears without waiting for it.
            AdsCore.getPicasso().load(Uri.parse(content.imageURL)).into(image)
        }
        layout.addView(TextView(this).apply { text = content.adText })
        layout.addView(Button(this).apply {
            text = "Open"
            setOnClickListener { openDestination() }
        })
        setContentView(layout)
        agent.onAdShown()
    }

    private fun openDestination() {
        val agent = agent ?: return
        // The click is reported before the launch, so it counts even when no app can open the URL
        // and startActivity throws. That failure is only logged.
        agent.onAdClicked()
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(agent.content.destinationURL)))
        } catch (e: Throwable) {
            logError("Open url", e)
        }
    }

    override fun onDestroy() {
        agent?.onAdClosed()
        agent = null
        super.onDestroy()
    }
}
