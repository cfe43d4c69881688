package com.telritix.app.adapter

import android.app.Activity
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telritix.app.MainActivity
import com.telritix.app.R
import com.telritix.app.WallpaperDimensionHandler

/**
 * The import page: each saved folder link. A tap opens the folder's files; a long press removes
 * the link and saves the list under MainActivity.IMPORT_KEY in the same form MainActivity saves it.
 */
class ImportAdapter(
    private val links: MutableList<String>,
    private val editor: SharedPreferences.Editor
) : RecyclerView.Adapter<ImportAdapter.ViewHolder>() {
    private val handler = WallpaperDimensionHandler()

    class ViewHolder(val title: TextView) : RecyclerView.ViewHolder(title)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_import, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title.text = links[position]
        holder.itemView.setOnClickListener {
            handler.handleDimensionWallpaper(it.context as Activity, links[holder.bindingAdapterPosition])
        }
        holder.itemView.setOnLongClickListener {
            val index = holder.bindingAdapterPosition
            links.removeAt(index)
            editor.putString(MainActivity.IMPORT_KEY, links.toString()).apply()
            notifyItemRemoved(index)
            true
        }
    }

    override fun getItemCount(): Int = links.size
}
