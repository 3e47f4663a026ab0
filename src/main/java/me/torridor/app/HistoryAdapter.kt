/*
 * Binds paged history entries into a list, showing title, description, date and view count. Each
 * row navigates to the web view with the same url, qr_id, title and desc arguments the scanner
 * sends. The top-level DIFF callback lets the paged adapter work out which rows changed when a new
 * list is submitted.
 */
package me.torridor.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.navigation.Navigation
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import me.torridor.app.data.RecentE
import java.text.SimpleDateFormat
import java.util.Locale

class HistoryAdapter : PagedListAdapter<RecentE, HistoryAdapter.HistoryHolder>(
    DIFF
) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryHolder {
        return HistoryHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.row_hist, parent, false)
        )
    }

    override fun onBindViewHolder(holder: HistoryHolder, position: Int) {
        holder.bind(position)
    }

    /**
     * Declared inner so bind can call the adapter's getItem for its position.
     */
    inner class HistoryHolder(val v: View) : RecyclerView.ViewHolder(v) {

        fun bind(position: Int) {
            // A null item skips binding, so a recycled row keeps its old text.
            getItem(position)?.let {
                v.findViewById<AppCompatTextView>(R.id.title).text = it.title
                v.findViewById<AppCompatTextView>(R.id.desc).text = it.desc
                // A new formatter is built on every bind, using the device locale with day, month
                // and year separated by slashes.
                v.findViewById<AppCompatTextView>(R.id.date).text = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(it.date)
                // A count of 3 reads "viewed 3 time(s)".
                v.findViewById<AppCompatTextView>(R.id.times).text = "viewed ${it.count} time(s)"
                // The listener is replaced on every bind, so a recycled row opens its current item
                // rather than the one it showed before.
                v.setOnClickListener(
                        Navigation.createNavigateOnClickListener(
                                R.id.action_choiceFragment_to_webViewFragment,
                                Bundle().apply {
                                    putString("url", it.url)
                                    putInt("qr_id", it.adId)
                                    putString("title", it.title)
                                    putString("desc", it.desc)
                                }
                        )
                )
            }
        }
    }
}

val DIFF = object : DiffUtil.ItemCallback<RecentE>() {
    override fun areItemsTheSame(oldItem: RecentE, newItem: RecentE): Boolean {
        // Identity is the database id, so an entry whose view count changes counts as the same row
        // with new contents and is rebound, not removed and reinserted.
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: RecentE, newItem: RecentE): Boolean {
        // Relies on RecentE's own equals, so every field that equals compares, including count,
        // decides whether a row is redrawn.
        return oldItem == newItem
    }
}
