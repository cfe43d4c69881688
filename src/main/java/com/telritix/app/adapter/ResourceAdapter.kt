/*
 * Binds a list of Resource items to rows showing title and description, and passes a tapped row's
 * resource to the onClick callback. updateResources replaces the whole list and redraws every row,
 * so callers hand over a new list rather than editing one in place.
 */
package com.telritix.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telritix.app.R
import com.telritix.app.model.Resource

/** The home list: each resource's title and description; a tap hands the resource to onClick. */
class ResourceAdapter(
    private var resources: List<Resource>,
    private val onClick: (Resource) -> Unit
) : RecyclerView.Adapter<ResourceAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        val description: TextView = view.findViewById(R.id.descriptionTextView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_resource, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val resource = resources[position]
        holder.title.text = resource.title
        holder.description.text = resource.description
        // The lambda captures the resource bound at this moment, so a recycled row always reports
        // the item it currently shows.
        holder.itemView.setOnClickListener { onClick(resource) }
    }

    override fun getItemCount(): Int = resources.size

    fun updateResources(list: List<Resource>) {
        resources = list
        notifyDataSetChanged()
    }
}
