/*
 * Shows mediation check results. The layout is always inflated, but content is bound only when the
 * host is an IntegrationPageActivity that has a mediation checker. In that case the activity's
 * title becomes "Mediation " plus the config version, and a vertical list is filled from the
 * checker's steps.
 */
package app.integration.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvovik.internal.integration.IntegrationPageActivity
import com.velvovik.sdk.R
import logging.buildMessage

class IntegrationPageFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.cas_ip_fragment_mediation_adapter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without that host or a checker, the inflated view stays empty and nothing is bound.
        val page = activity as? IntegrationPageActivity ?: return
        val checker = page.getMediationChecker() ?: return

        val title = buildMessage("Mediation ").append(checker.configVersion).toString()
        // The title view is looked up on the activity, not in this fragment's view.
        page.findViewById<TextView>(R.id.tv_title).text = title

        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_mediation_adapters)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = MediationListAdapter(checker.steps)
    }
}
