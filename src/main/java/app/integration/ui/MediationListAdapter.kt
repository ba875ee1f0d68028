/*
 * Renders each adapter check item as a row with its name and three step views for adapter version,
 * ad SDK and configuration. onCreateViewHolder inflates a row, and ItemViewHolder looks up its
 * views once; onBindViewHolder then only sets text and steps.
 */
package app.integration.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvovik.internal.integration.IntegrationStepView
import com.velvovik.sdk.R
import app.integration.IPAdaptersItem

/**
 * One row per IPAdaptersItem, in list order; the list is held as given and never changed here.
 */
internal class MediationListAdapter(private val items:  List<IPAdaptersItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The cast holds because onCreateViewHolder only returns ItemViewHolder and there is a single
     * view type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ItemViewHolder).bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cas_ip_item_mediation_adapter, parent, false)
        return ItemViewHolder(view)
    }

    /**
     * Views are found once per holder, so rebinding while scrolling does no lookups.
     */
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView = itemView.findViewById<TextView>(R.id.tv_adapter_name)
        private val versionView = itemView.findViewById<IntegrationStepView>(R.id.view_version)
        private val sdkView = itemView.findViewById<IntegrationStepView>(R.id.view_sdk)
        private val configView = itemView.findViewById<IntegrationStepView>(R.id.view_config)

        fun bind(item: IPAdaptersItem) {
            titleView.text = item.name

            // Each step view gets a fixed label paired with the matching item field.
            versionView.setStep("Adapter", item.version)
            sdkView.setStep("Ad SDK", item.sdk)
            configView.setStep("Configuration", item.config)
        }
    }
}
