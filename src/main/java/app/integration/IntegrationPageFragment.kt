/*
 * Builds an integration status page inside IntegrationPageActivity. It inflates the layout, takes
 * the activity's agent and mediation checker, and fills the header, integration, privacy and
 * permission containers with IntegrationStepView rows. Each row pairs a title with an
 * IntegrationStep whose mark (DONE, WARNING, ERROR, LOADING) carries the result. When the activity
 * reports a pending intro, a timed sequence of scale, fade and height animations plays, and the
 * close button is revealed only when the last fade-in ends. The private helpers share no state
 * beyond the fragment's own view.
 */
package app.integration

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.velvovik.basement.CASHandler
import com.velvovik.internal.integration.IntegrationPageActivity
import com.velvovik.internal.integration.IntegrationStepView
import com.velvovik.sdk.AdType
import com.velvovik.sdk.Audience
import com.velvovik.sdk.CAS
import com.velvovik.sdk.CCPAStatus
import com.velvovik.sdk.ConsentStatus
import com.velvovik.sdk.R
import session.AdsCore

internal class IntegrationPageFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.cas_ip_fragment_integration_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The page needs activity-specific methods, so under any other host the activity is
        // finished and nothing is populated.
        val activity = activity as? IntegrationPageActivity
        if (activity == null) {
            getActivity()?.finish()
            return
        }

        activity.findViewById<TextView>(R.id.tv_title).text = "CAS.AI"
        // The activity receives reward switch changes. The switch is made visible further down
        // only for rewarded agents.
        view.findViewById<SwitchCompat>(R.id.switch_ad_reward).setOnCheckedChangeListener(activity)

        // When getAgent() returns null, the simulation button gets no listener and the reward
        // switch is never made visible here.
        activity.getAgent()?.let { agent ->
            view.findViewById<View>(R.id.btn_simulation_click).setOnClickListener(agent)
            if (agent.adType == AdType.Rewarded) {
                view.findViewById<SwitchCompat>(R.id.switch_ad_reward).visibility = View.VISIBLE
            }
        }

        // Every row up to the permission rows depends on the checker. With a null checker the
        // containers stay as inflated, but the intro below still runs.
        activity.getMediationChecker()?.let { checker ->
            val containerHeader = view.findViewById<LinearLayout>(R.id.ip_container_header)
            // Header rows are appended in a fixed order: connectivity, unregistered Id, then test
            // mode. Each is added only when its condition holds, so the header gains between zero
            // and three rows.
            if (!CASHandler.isNetworkConnected()) {
                containerHeader.addView(
                    IntegrationStepView(view.context)
                        .setStep(
                            "No internet connection",
                            IntegrationStep(mark = IntegrationState.WARNING)
                        )
                )
            }
            // This is the only header row marked ERROR. The other two are warnings.
            if (checker.needsSetup()) {
                containerHeader.addView(
                    IntegrationStepView(view.context)
                        .setStep(
                            "You are using an unregistered CAS Id.",
                            IntegrationStep(
                                message = "In most cases, the Id is same as app bundle Id.",
                                mark = IntegrationState.ERROR
                            )
                        )
                )
            }
            if (AdsCore.isTestModeActive) {
                containerHeader.addView(
                    IntegrationStepView(view.context)
                        .setStep(
                            "You are seeing this page because your device ID has been added to the list of test devices.",
                            IntegrationStep(mark = IntegrationState.WARNING)
                        )
                )
            }

            // The checker's summary step is shown as it is, under a single adapter row.
            view.findViewById<FrameLayout>(R.id.container_mediation_adapter)
                .addView(
                    IntegrationStepView(view.context)
                        .setStep("Mediation adapters ", checker.summary)
                )

            // The activity handles the adapter button, so opening the adapter details is its job
            // rather than this fragment's.
            view.findViewById<View>(R.id.btn_mediation_adapter)
                .setOnClickListener(activity)

            view.findViewById<TextView>(R.id.tv_cas_id).text = checker.managerId

            // The version row starts as LOADING and shows the bundled SDK version.
            val versionStep = IntegrationStepView(view.context)
                .setStep(
                    "CAS Version",
                    IntegrationStep(state = CAS.SDKVersion, mark = IntegrationState.LOADING)
                )
            // The checker is handed the row itself, so any later change to that row is up to the
            // checker, not this fragment.
            checker.requestVersionCheck(versionStep)
            view.findViewById<LinearLayout>(R.id.container_integration).run {
                addView(versionStep)
                addView(
                    IntegrationStepView(context).setStep(
                        "Link the project",
                        checker.checkProjectConfig()
                    )
                )
            }

            view.findViewById<LinearLayout>(R.id.container_privacy_regulations).run {
                // All three privacy rows read this one settings object. Each maps its two explicit
                // values to DONE and any other value to a WARNING row labelled Undefined.
                val cas = CAS.settings
                addView(
                    IntegrationStepView(context)
                        .setStep(
                            "Audience",
                            when (cas.taggedAudience) {
                                Audience.CHILDREN -> IntegrationStep(
                                    state = "Children",
                                    mark = IntegrationState.DONE
                                )
                                Audience.NOT_CHILDREN -> IntegrationStep(
                                    state = "Not Children",
                                    mark = IntegrationState.DONE
                                )
                                else -> IntegrationStep(
                                    state = "Undefined",
                                    mark = IntegrationState.WARNING
                                )
                            }
                        )
                )

                addView(
                    IntegrationStepView(context)
                        .setStep(
                            "GDPR",
                            when (cas.userConsent) {
                                // Denied is marked DONE just like Accepted. The row reports
                                // whether a status is set, not which one.
                                ConsentStatus.ACCEPTED -> IntegrationStep(
                                    state = "Accepted",
                                    mark = IntegrationState.DONE
                                )
                                ConsentStatus.DENIED -> IntegrationStep(
                                    state = "Denied",
                                    mark = IntegrationState.DONE
                                )
                                else -> IntegrationStep(
                                    state = "Undefined",
                                    mark = IntegrationState.WARNING
                                )
                            }
                        )
                )

                addView(
                    IntegrationStepView(context)
                        .setStep(
                            "CCPA",
                            when (cas.ccpaStatus) {
                                CCPAStatus.OPT_OUT_SALE -> IntegrationStep(
                                    state = "Opt Out Sale",
                                    mark = IntegrationState.DONE
                                )
                                // As with GDPR, both sale choices count as set. Only an unset
                                // status warns.
                                CCPAStatus.OPT_IN_SALE -> IntegrationStep(
                                    state = "Opt In Sale",
                                    mark = IntegrationState.DONE
                                )
                                else -> IntegrationStep(
                                    state = "Undefined",
                                    mark = IntegrationState.WARNING
                                )
                            }
                        )
                )
            }

            // Both permission rows are built entirely by the checker and added ad-id first, then
            // location.
            view.findViewById<LinearLayout>(R.id.container_permissions).run {
                addView(checker.adIdPermissionStep())
                addView(checker.locationPermissionStep())
            }
        }

        // The intro runs only when isIntroPending() is true. Otherwise the close button is not made
        // visible here.
        if (activity.isIntroPending()) {
            // This listener is attached only to the last fade-in (3500 ms delay plus 500 ms
            // duration), so the close button appears about 4000 ms after start. It looks the
            // activity up again at that time and uses safe calls, so a detached fragment leaves
            // nothing to update.
            val finalizeAnimation = object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    (getActivity() as? IntegrationPageActivity)
                        ?.findViewById<View>(R.id.btn_close)?.visibility = View.VISIBLE
                }
            }

            // The image starts enlarged, mirrored and shifted left and down. It settles back to
            // its layout position over 1500 ms, with an overshoot.
            view.findViewById<View>(R.id.img_cat).apply {
                scaleX = 1.5f
                scaleY = 1.5f
                // Converts dp to px with rounding. At density 3.0, 150 * 3 + 0.5 = 450.5, which
                // truncates to 450, so the start is 450 px left. The 50 dp Y offset gives 150 px
                // down.
                translationX = -(150 * context.resources.displayMetrics.density + 0.5f).toInt()
                    .toFloat()
                translationY = (50 * context.resources.displayMetrics.density + 0.5f).toInt()
                    .toFloat()
                rotationY = 180f
                animate().scaleX(1.0f)
                    .scaleY(1.0f)
                    .translationX(0f).translationY(0f)
                    .rotationY(0f)
                    .setInterpolator(OvershootInterpolator())
                    .setStartDelay(0)
                    .setDuration(1500)
                    .start()
            }
            // Starts invisible at double size, then shrinks and fades in between 500 ms and 1500
            // ms.
            view.findViewById<View>(R.id.tv_displaying_test_ad).apply {
                scaleX = 2f
                scaleY = 2f
                alpha = 0f
                animate().scaleX(1.0f)
                    .scaleY(1.0f)
                    .alpha(1f)
                    .setStartDelay(500)
                    .setDuration(1000)
                    .setListener(null)
            }
            // Starts at double size and shrinks between 3000 ms and 4000 ms, the same window in
            // which its parent's height grows.
            view.findViewById<View>(R.id.tv_nice_job).apply {
                scaleX = 2f
                scaleY = 2f
                // The height animation targets the parent, not the text, and is posted first so
                // the parent's measured height is read after layout.
                parent?.let { animateWhenLaidOut(it as View) }
                animate().scaleX(1.0f)
                    .scaleY(1.0f)
                    .setStartDelay(3000)
                    .setDuration(1000)
                    .setListener(null)
            }
            // The staggered fade-ins run in two waves: the check text and id at 3000 ms, then the
            // header and content at 3500 ms. Each lasts 500 ms.
            fadeInView(R.id.tv_check_integrated, 3000, null)
            fadeInView(R.id.tv_cas_id, 3000, null)
            fadeInView(R.id.ip_container_header, 3500, null)
            fadeInView(R.id.ip_container_content, 3500, finalizeAnimation)
        }
    }

    // Posted so that the measured height is known before animating
    private fun animateWhenLaidOut(view: View) {
        view.post { animateHeight(view, 1000, 3000) }
    }

    private fun fadeInView(viewId: Int, delay: Long, listener: Animator.AnimatorListener?) {
        // Returns silently if the fragment has no view yet or the id is missing from the layout.
        val view = view?.findViewById<View>(viewId) ?: return
        view.alpha = 0f
        view.animate()
            .alpha(1.0f)
            .setStartDelay(delay)
            .setDuration(500)
            .setListener(listener)
    }

    private fun animateHeight(view: View, duration: Long, delay: Long) {
        // The start height is 300 dp in px. At density 2.0 that is 600.5, truncated to 600.
        val initialHeight = (300 * view.context.resources.displayMetrics.density + 0.5f).toInt()
        // The measured height is read before the layout params are overwritten, so the target is
        // the height from the last measure pass.
        val finalHeight = view.measuredHeight
        val layoutParams = view.layoutParams
        // The start height is applied immediately, not after the delay, so the view sits at 300 dp
        // through the whole 3000 ms wait.
        layoutParams.height = initialHeight
        view.layoutParams = layoutParams
        val valueAnimator = ValueAnimator.ofInt(initialHeight, finalHeight)
        valueAnimator.duration = duration
        valueAnimator.startDelay = delay
        // Each animation frame writes a fresh pixel height into the layout params and reassigns
        // them so the view relayouts.
        valueAnimator.addUpdateListener { valueAnimator: ValueAnimator ->
            updateHeight(view, finalHeight, valueAnimator)
        }
        valueAnimator.start()
    }

    private fun updateHeight(view: View, finalHeight: Int, valueAnimator: ValueAnimator) {
        val value = valueAnimator.animatedValue as Int
        val layoutParams = view.layoutParams
        // The final frame switches to WRAP_CONTENT, so the view can resize with its content
        // afterwards instead of staying pinned. For example, animating 600 to 900 sets fixed
        // heights like 750, then wrap at 900.
        layoutParams.height = if (value == finalHeight) ViewGroup.LayoutParams.WRAP_CONTENT else value
        view.layoutParams = layoutParams
    }
}
