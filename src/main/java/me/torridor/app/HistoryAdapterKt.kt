@file:JvmName("HistoryAdapterKt")

package me.torridor.app

import androidx.recyclerview.widget.DiffUtil
import me.torridor.app.data.RecentE

/**
 * Rows match by id. Content is compared with ==, so a changed count rebinds the row.
 */
val DIFF = object : DiffUtil.ItemCallback<RecentE>() {
    override fun areItemsTheSame(oldItem: RecentE, newItem: RecentE): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: RecentE, newItem: RecentE): Boolean {
        return oldItem == newItem
    }
}
